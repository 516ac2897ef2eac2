/*
 * Runs the example app under Robolectric against the back end's stand-in (see the README):
 * launches the activity, taps the button, tracks an event, identifies a user, flushes, and prints
 * each event that the stand-in received. Run it with: mvn -q test -Dtest=ExampleRun
 */
package io.selrator.example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.stubs.BackendStandIn
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the example app through Robolectric with ExampleApp as the application, so
 * ExampleApp.onCreate has already registered and initialised the SDK before run begins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    /**
     * One BackendStandIn is shared by the whole class; it is started before any test and closed
     * after all of them.
     */
    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The JSON is the server config that BackendStandIn answers with; it enables
            // autocapture, so the button tap is recorded even though ExampleApp leaves that
            // override null.
            backend = BackendStandIn(ExampleApp.API_KEY, JSONObject("""{"autocapture": {"enabled": true}}"""))
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.close()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ExampleApp
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted to the main looper, including layout, so the button has a size and
        // a screen position before it is tapped.
        shadowOf(Looper.getMainLooper()).idle()

        val button = activity.buyButton
        // Screen coordinates of the button's top-left corner; adding half its width and height
        // aims the touch at its centre.
        val at = IntArray(2).also { button.getLocationOnScreen(it) }
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same instant make one tap; both go through the decor view, as a
        // real touch would.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }

        app.analytics.track(SelraTorAnalyticsEvent("checkout_started", mapOf("items" to 3)))
        app.analytics.identify("user-42", mapOf("plan" to "pro"))
        app.analytics.flush()

        // Asks BackendStandIn for what it has received, with 7 as the number of events expected
        // from the launch, the tap, the tracked event and the identify.
        val received = backend.awaitReceived(7)
        println("The back end's stand-in received ${received.size} events:")
        for (event in received) println("  ${event.name} ${event.properties}")
    }
}
