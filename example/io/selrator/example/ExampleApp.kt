/*
 * The example app: it registers the analytics module, starts the SDK against the back end on this
 * machine with session and screen tracking on, initialises WorkManager as an app without the
 * startup provider does, and turns on auto-tracking.
 */
package io.selrator.example

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import io.selrator.analytics.SelraTorAnalytics
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig

class ExampleApp : Application() {
    val analytics = SelraTorAnalytics()

    override fun onCreate() {
        super.onCreate()
        SelraTor.use(analytics)
        SelraTor.initialize(
            this,
            SelraTorConfig(
                apiKey = API_KEY,
                environment = SelraTorConfig.Environment.LOCAL,
                autoTrackSessions = true,
                autoTrackScreenViews = true
            )
        )
        WorkManager.initialize(this, Configuration.Builder().build())
        analytics.initializeAutoTracking(this)
    }

    companion object {
        const val API_KEY = "example-api-key"
    }
}
