/*
 * Turns Android activity lifecycle callbacks into analytics events sent through SelraTorAnalytics.
 * start registers one lifecycle observer, records a first open or a version change using values
 * kept in a private SharedPreferences file, and then emits a session start. The observer counts
 * started activities: the count rising from zero means foreground, falling back to zero means
 * background, and a finishing activity destroyed while none are started means session end.
 * sessionStartTime is shared by these paths; it is set at the cold open, the first activity start
 * after start, and durations on background and session end are measured from it.
 */
package io.selrator.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import io.selrator.core.SelraTorAnalyticsEvent

internal class AutoTracker(
    private val analytics: SelraTorAnalytics,
    private val context: Context
) {
    /**
     * Private preferences file holding the first-open flag, the install time and the last seen
     * version name; because it persists across process restarts, the first-open event fires once
     * per stored data set.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "selrator_analytics",
        Context.MODE_PRIVATE
    )

    private val firstOpenKey = "first_open_tracked"
    private val installTimeKey = "install_time"
    private val appVersionKey = "app_version"

    /**
     * Epoch milliseconds of the current session start; zero means none has been recorded yet,
     * which onActivityStarted reads as a cold launch.
     */
    private var sessionStartTime: Long = 0
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means no activity
     * is visible.
     */
    private var activityCount = 0
    /**
     * Copied from the last stopped activity, so a rotation that stops and restarts an activity
     * skips both the background event and the following foreground event.
     */
    private var isChangingConfigurations = false
    private var isStarted = false
    /** The application and the callbacks that start registered on it, which stop unregisters. */
    private var registeredCallbacks: Pair<Application, Application.ActivityLifecycleCallbacks>? = null

    /**
     * Starts automatic tracking using the provided Application instance.
     * Call this method from your Application.onCreate():
     *
     * ```
     * class MyApp : Application() {
     *     override fun onCreate() {
     *         super.onCreate()
     *         autoTracker.start(this)
     *     }
     * }
     * ```
     */
    fun start(application: Application) {
        // A repeated call returns here, so callbacks are not registered twice and the first-open
        // and session-start events are not emitted again.
        if (isStarted) return
        isStarted = true

        // Track app lifecycle
        setupLifecycleCallbacks(application)

        // Track first open and app updates
        trackFirstOpenIfNeeded()

        // Start session
        startSession()
    }

    fun stop() {
        isStarted = false
        registeredCallbacks?.let { (application, callbacks) -> application.unregisterActivityLifecycleCallbacks(callbacks) }
        registeredCallbacks = null
    }

    private fun setupLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                // Read before the increment: with a count of 0 this is true and the count becomes
                // 1, while a second activity starting over the first sees 1 and emits nothing.
                val wasInBackground = activityCount == 0
                activityCount++

                if (wasInBackground && !isChangingConfigurations) {
                    // App moved from background to foreground
                    if (sessionStartTime == 0L) {
                        // No session started yet = app was launched cold
                        trackAppOpen()
                    } else {
                        // App was resumed from background
                        trackAppForegrounded()
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                // Stored before the decrement so the next onActivityStarted knows whether this
                // stop was part of a configuration change.
                isChangingConfigurations = activity.isChangingConfigurations
                activityCount--

                if (activityCount == 0 && !isChangingConfigurations) {
                    // App moved to background
                    trackAppBackgrounded()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // onActivityStopped runs before destroy, so a count of zero here means no other
                // activity is still started.
                if (activityCount == 0 && !activity.isChangingConfigurations) {
                    // No started activities and this one is finishing = app closing
                    if (activity.isFinishing) {
                        trackSessionEnd()
                    }
                }
            }
        }.also { registeredCallbacks = application to it })
    }

    private fun trackAppOpen() {
        // Resets the session start to now, so later background durations are measured from this
        // cold open.
        sessionStartTime = System.currentTimeMillis()

        analytics.track(
            SelraTorAnalyticsEvent(
                name = "\$app_open",
                properties = mapOf(
                    "timestamp" to sessionStartTime,
                    "launch_type" to "cold",
                    "session_id" to analytics.getSessionId()
                )
            )
        )
    }

    private fun trackAppForegrounded() {
        analytics.track(
            SelraTorAnalyticsEvent(
                name = "\$app_foregrounded",
                properties = mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "session_id" to analytics.getSessionId()
                )
            )
        )
    }

    private fun trackAppBackgrounded() {
        // Elapsed time since the session start: a start at 1000 and a background at 61000 gives
        // 60000. It is 0 when no start was recorded.
        val sessionDuration = if (sessionStartTime > 0) {
            System.currentTimeMillis() - sessionStartTime
        } else {
            0L
        }

        analytics.track(
            SelraTorAnalyticsEvent(
                name = "\$app_backgrounded",
                properties = mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "session_duration_ms" to sessionDuration,
                    "session_id" to analytics.getSessionId()
                )
            )
        )

        // Flush events when backgrounded (if configured)
        if (analytics.getShouldFlushOnBackground()) {
            // Called after track, so the backgrounded event just recorded is already queued when
            // flush runs; both calls happen only when shouldFlushOnBackground is true.
            analytics.flush()
            analytics.scheduleBackgroundSync(context)
        }
    }

    /**
     * Uses the same duration rule as backgrounding and tags the event as a normal termination; it
     * flushes only when shouldFlushOnClose is true.
     */
    private fun trackSessionEnd() {
        val sessionDuration = if (sessionStartTime > 0) {
            System.currentTimeMillis() - sessionStartTime
        } else {
            0L
        }

        analytics.track(
            SelraTorAnalyticsEvent(
                name = "\$session_end",
                properties = mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "duration_ms" to sessionDuration,
                    "session_id" to analytics.getSessionId(),
                    "termination_type" to "normal"
                )
            )
        )

        // Flush on close (if configured)
        if (analytics.getShouldFlushOnClose()) {
            analytics.flush()
        }
    }

    private fun trackFirstOpenIfNeeded() {
        val currentVersion = getAppVersion()
        val currentBuild = getBuildNumber()
        val firstOpenTracked = prefs.getBoolean(firstOpenKey, false)

        // A missing key reads as false, so a fresh install or cleared app data takes this branch.
        if (!firstOpenTracked) {
            // First open ever
            val installTime = System.currentTimeMillis()

            // apply writes asynchronously. The stored version name seeds the update comparison on
            // later launches.
            prefs.edit()
                .putBoolean(firstOpenKey, true)
                .putLong(installTimeKey, installTime)
                .putString(appVersionKey, currentVersion)
                .apply()

            analytics.track(
                SelraTorAnalyticsEvent(
                    name = "\$first_open",
                    properties = mapOf(
                        "install_time" to installTime,
                        "platform" to "android",
                        "os_version" to Build.VERSION.RELEASE,
                        "device_model" to Build.MODEL,
                        "device_manufacturer" to Build.MANUFACTURER,
                        "app_version" to currentVersion,
                        "build_number" to currentBuild
                    )
                )
            )
        } else {
            // Check for app update
            trackAppUpdateIfNeeded(currentVersion, currentBuild)
        }
    }

    private fun trackAppUpdateIfNeeded(currentVersion: String, currentBuild: Long) {
        // A missing stored version becomes an empty string, which skips the update event. For
        // example, a stored 1.2 and a current 1.3 emit an event with previous_version 1.2.
        val storedVersion = prefs.getString(appVersionKey, null) ?: ""

        // Only version names are compared, so a change in the build number alone emits nothing.
        if (storedVersion.isNotEmpty() && storedVersion != currentVersion) {
            analytics.track(
                SelraTorAnalyticsEvent(
                    name = "\$app_updated",
                    properties = mapOf(
                        "timestamp" to System.currentTimeMillis(),
                        "previous_version" to storedVersion,
                        "current_version" to currentVersion,
                        "build_number" to currentBuild,
                        "platform" to "android"
                    )
                )
            )
        }

        // Update stored version
        prefs.edit().putString(appVersionKey, currentVersion).apply()
    }

    /**
     * Called once from start; it tags the event with the analytics session id and leaves
     * sessionStartTime to the cold open that the first activity start tracks.
     */
    private fun startSession() {
        analytics.track(
            SelraTorAnalyticsEvent(
                name = "\$session_start",
                properties = mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "session_id" to analytics.getSessionId()
                )
            )
        )
    }

    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName and any lookup failure both map to "unknown", which is then
            // stored and compared like any other version.
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    private fun getBuildNumber(): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is available from API 28 (P); older devices use versionCode widened
            // to Long, and a lookup failure returns 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            0L
        }
    }
}
