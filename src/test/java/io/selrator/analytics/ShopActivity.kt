/*
 * Supplies the activity and fragments that the analytics tests drive through Robolectric.
 * ShopActivity builds its views in code, and showFragment adds a fragment into the activity's
 * container synchronously.
 */
package io.selrator.analytics

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** A screen with the views that the tests tap, and a container for a fragment. */
class ShopActivity : FragmentActivity() {
    lateinit var buy: Button
    lateinit var note: EditText
    lateinit var password: EditText
    lateinit var hidden: Button
    lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title Shop is what the screen tests expect as the activity's screen name.
        title = "Shop"
        buy = Button(this).apply { text = "Buy" }
        note = EditText(this).apply { setText("gift") }
        password = EditText(this).apply { setText("hunter2"); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        // The tag bd-no-capture marks this button apart from the plain buy button.
        hidden = Button(this).apply { text = "Secret"; tag = "bd-no-capture" }
        // A generated id is needed because the fragment transaction addresses the container by id.
        container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Each view gets a fixed 200 by 60 size.
            listOf(buy, note, password, hidden, container).forEach { addView(it, LinearLayout.LayoutParams(200, 60)) }
        })
    }

    fun showFragment(fragment: Fragment, tag: String? = null) {
        // commitNow attaches the fragment before returning, so its lifecycle callbacks have run
        // when the test asserts.
        supportFragmentManager.beginTransaction().add(container.id, fragment, tag).commitNow()
    }
}

class BasketFragment : Fragment() {
    /**
     * Returns a bare FrameLayout, so no layout resource is needed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())
}

class NoticeDialogFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())
}
