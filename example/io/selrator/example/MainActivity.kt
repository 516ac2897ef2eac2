package io.selrator.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button

/** The example's one screen: a button that autocapture records when it is tapped. */
class MainActivity : Activity() {
    lateinit var buyButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Main"
        buyButton = Button(this).apply { text = "Buy now" }
        setContentView(buyButton)
    }
}
