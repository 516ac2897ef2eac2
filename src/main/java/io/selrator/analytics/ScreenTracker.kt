/*
 * Sends screen-view and screen-exit events through the given SelraTorAnalytics. Screens can come
 * from Android activity and AndroidX fragment lifecycle callbacks or from direct trackScreen
 * calls. Each new view first sends an exit for the previous screen, with its elapsed time, unless
 * an activity pause has already sent it. It then
 * stores the new screen as the current state and appends its name to a history list. Activity and
 * fragment resumes both funnel into trackScreen, while an activity pause only sends an exit for
 * the current screen and does not clear it. Names come from optional resolver lambdas first, then
 * titles, tags or class names.
 */
package io.selrator.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.selrator.core.SelraTorAnalyticsEvent

/**
 * Tracks screen visits and exits.
 *
 * ## Automatic Tracking
 * ```kotlin
 * screenTracker.enableAutoTracking(application)
 * ```
 *
 * ## Manual Tracking
 * ```kotlin
 * screenTracker.trackScreen("HomeScreen")
 * screenTracker.trackScreen("ProductDetail", mapOf("product_id" to "123"))
 * ```
 */
class ScreenTracker(private val analytics: SelraTorAnalytics) {

    /**
     * Null until the first trackScreen call; after that it is only replaced, never cleared, and an
     * activity pause leaves it in place.
     */
    private var currentScreenState: ScreenState? = null
    /** Set when an activity pause has sent the current screen's exit, so trackScreen sends none. */
    private var currentScreenExited = false
    /**
     * Keeps every tracked name in order, duplicates included, with no cap or removal; its size
     * supplies screen_index.
     */
    private val history = mutableListOf<String>()

    /**
     * Get the screen history.
     */
    val screenHistory: List<String>
        get() = history.toList()

    /**
     * Get the current screen name.
     */
    val currentScreen: String?
        get() = currentScreenState?.name

    // Custom screen resolvers
    var screenNameResolver: ((Activity) -> String)? = null
    /**
     * When set, each resolver's result is used ahead of every built-in naming fallback.
     */
    var fragmentNameResolver: ((Fragment) -> String)? = null

    /**
     * Enable automatic screen tracking for an Application.
     */
    fun enableAutoTracking(application: Application, trackFragments: Boolean = true) {
        // Fragment callbacks are attached in onActivityCreated, so only activities created after
        // this registration get fragment tracking.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Fragment tracking requires AndroidX
                if (trackFragments && activity is FragmentActivity) {
                    // The true flag asks for recursive callbacks, so fragments nested inside other
                    // fragments also reach FragmentCallback.
                    activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                        FragmentCallback(),
                        true
                    )
                }
            }

            override fun onActivityStarted(activity: Activity) {}

            // Every resume counts as a new view, so coming back to the same activity appends its
            // name to history again.
            override fun onActivityResumed(activity: Activity) {
                trackActivityScreen(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Sends an exit for the current screen but keeps it current, so the next
                // trackScreen still names it as previous_screen without a second exit.
                trackScreenExitIfNeeded()
            }

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Track a screen view manually.
     */
    fun trackScreen(screenName: String, properties: Map<String, Any> = emptyMap()) {
        // Captured before currentScreenState is overwritten; it is used both for the exit event
        // and for previous_screen.
        val previousScreen = currentScreenState
        // One timestamp is both the exit time of the old screen and the entry time of the new one,
        // so no time falls between them.
        val now = System.currentTimeMillis()

        // Track exit from previous screen
        if (previousScreen != null && !currentScreenExited) {
            trackScreenExit(previousScreen, now)
        }

        // Track enter to new screen
        currentScreenState = ScreenState(name = screenName, enteredAt = now)
        currentScreenExited = false
        history.add(screenName)

        // screen_index is read after the append, so it starts at 1; the third tracked view gets
        // index 3.
        val eventProperties = mutableMapOf<String, Any>(
            "screen_name" to screenName,
            "screen_index" to history.size,
            "timestamp" to now
        )
        previousScreen?.let {
            eventProperties["previous_screen"] = it.name
        }
        // Caller properties go in last and overwrite built-in keys of the same name; passing
        // "timestamp" replaces now.
        eventProperties.putAll(properties)

        // The backslash keeps the dollar sign literal instead of starting a string template.
        analytics.track(SelraTorAnalyticsEvent("\$screen_view", eventProperties))
    }

    private fun trackActivityScreen(activity: Activity) {
        val screenName = resolveScreenName(activity)
        trackScreen(screenName)
    }

    private fun trackScreenExitIfNeeded() {
        val screen = currentScreenState ?: return
        val now = System.currentTimeMillis()
        trackScreenExit(screen, now)
        currentScreenExited = true
    }

    private fun trackScreenExit(screen: ScreenState, exitTime: Long) {
        // Example: entered at 1000 ms and exited at 4500 ms gives duration_ms 3500.
        val duration = exitTime - screen.enteredAt
        analytics.track(
            SelraTorAnalyticsEvent(
                "\$screen_exit",
                mapOf(
                    "screen_name" to screen.name,
                    "duration_ms" to duration,
                    "timestamp" to exitTime
                )
            )
        )
    }

    /**
     * Order is custom resolver, activity title, action bar title, then class name; blank titles
     * fall through.
     */
    private fun resolveScreenName(activity: Activity): String {
        // Custom resolver
        screenNameResolver?.invoke(activity)?.let { return it }

        // Try activity title
        activity.title?.takeIf { it.isNotBlank() }?.let { return it.toString() }

        // Try action bar title
        activity.actionBar?.title?.takeIf { it.isNotBlank() }?.let { return it.toString() }

        // Fallback to class name
        return activity.javaClass.simpleName.replace("Activity", "").replace("Fragment", "").ifEmpty { "Unknown" }
    }

    private fun resolveFragmentName(fragment: Fragment): String {
        fragmentNameResolver?.invoke(fragment)?.let { return it }

        // Non-blank tags win unless they start with "android:"; otherwise HomeFragment becomes
        // Home.
        return fragment.tag?.takeIf { it.isNotBlank() && !it.startsWith("android:") }
            ?: fragment.javaClass.simpleName.replace("Fragment", "").ifEmpty { "Unknown" }
    }

    /**
     * Fragment lifecycle callback.
     */
    private inner class FragmentCallback : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            // Only fragments that are visible and not hidden count as screens.
            if (f.isVisible && !f.isHidden) {
                val screenName = resolveFragmentName(f)
                // Skip system fragments
                val skipPatterns = listOf("NavHostFragment", "ContainerFragment", "DialogFragment")
                // The test runs on the resolved name, after the resolver or tag, ignoring case; a
                // name taken from the class is tested before Fragment is stripped from it.
                val className = f.javaClass.simpleName
                val testedName = if (screenName == className.replace("Fragment", "")) className else screenName
                if (skipPatterns.none { testedName.contains(it, ignoreCase = true) }) {
                    trackScreen(screenName)
                }
            }
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            // Screen exit tracking happens on activity pause
        }
    }

    /**
     * Pairs a screen name with its entry time in epoch milliseconds, which trackScreenExit uses to
     * compute duration_ms.
     */
    data class ScreenState(
        val name: String,
        val enteredAt: Long
    )
}
