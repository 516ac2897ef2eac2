/*
 * Installs a touch-observing wrapper around each started or resumed Activity window once start
 * registers the lifecycle callbacks, and records the most recently resumed Activity for later
 * taps. Each ACTION_UP goes from the wrapper into handleTouchUp. That method finds the deepest
 * visible view under the finger, drops it if it or an ancestor carries the no-capture marker,
 * builds a property map and runs text through redactIfNeeded before tracking. One ancestor walk in
 * markerMatches drives both the no-capture and the mask decisions. Nothing is captured before
 * start, and stop detaches the callbacks and clears the shared state.
 */
package io.selrator.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import io.selrator.core.SelraTorAnalyticsEvent
import java.lang.ref.WeakReference

/**
 * Tap-level analytics.
 *
 * Wraps each Activity's Window.Callback so we observe touch-up events
 * without losing the original dispatch chain. On tap we hit-test the
 * view tree, apply PII redaction, and emit a "$autocapture" event
 * through the host analytics tracker.
 */
class AutocaptureTracker(
    private val analytics: SelraTorAnalytics,
    private val config: AutocaptureConfig,
) {

    /**
     * Kept only so stop can unregister the same callbacks object. It is null before start, after
     * stop, and when the config is disabled.
     */
    private var application: Application? = null
    /**
     * Held weakly so the tracker does not keep a finished Activity alive. Taps are resolved
     * against this last resumed Activity, not the window that received the touch.
     */
    private var currentActivity: WeakReference<Activity>? = null

    fun start(application: Application) {
        // When disabled, nothing is registered, and stop then does nothing because application
        // stays null.
        if (!config.enabled) return
        this.application = application
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun stop() {
        application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application = null
        // With this cleared, any wrapper still installed returns early in handleTouchUp, since
        // its Activity lookup reads this field.
        currentActivity = null
    }

    // ── Activity wiring ────────────────────────────────────────

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            // Wrapping here and again on resume is harmless because wrapWindowCallback refuses to
            // wrap twice.
            wrapWindowCallback(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
            wrapWindowCallback(activity)
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun wrapWindowCallback(activity: Activity) {
        val window = activity.window ?: return
        val existing = window.callback ?: return
        // Without this guard, every start or resume would add another wrapper layer and report
        // each tap several times.
        if (existing is AutocaptureWindowCallback) return // already wrapped
        window.callback = AutocaptureWindowCallback(existing, WeakReference(activity))
    }

    private inner class AutocaptureWindowCallback(
        delegate: Window.Callback,
        private val activityRef: WeakReference<Activity>,
    ) : WindowCallbackWrapper(delegate) {

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            if (event != null && event.action == MotionEvent.ACTION_UP) {
                // Capture runs before dispatch, so it sees the view tree as it was before the app
                // handled the release.
                try {
                    handleTouchUp(event)
                } catch (t: Throwable) {
                    // never propagate instrumentation failures into the app
                }
            }
            // Always forwards to the original callback and returns its result, so the app's own
            // touch handling is unchanged.
            return super.dispatchTouchEvent(event)
        }
    }

    // ── Tap handling ───────────────────────────────────────────

    private fun handleTouchUp(event: MotionEvent) {
        // rawX and rawY are screen coordinates, which match the getLocationOnScreen bounds used by
        // isPointInView.
        val activity = currentActivity?.get() ?: return
        val root = activity.window?.decorView ?: return

        val target = hitTest(root, event.rawX, event.rawY) ?: return
        // A no-capture marker on the target or any ancestor suppresses the whole event, not just
        // its text.
        if (isNoCapture(target)) return

        val properties = mutableMapOf<String, Any>(
            "\$event_type" to "tap",
            "\$touch_x" to event.rawX.toDouble(),
            "\$touch_y" to event.rawY.toDouble(),
            "\$view_class" to target.javaClass.simpleName,
            "\$screen_name" to activity.javaClass.simpleName,
        )

        // The view id is added only when it resolves to a resource entry name.
        resourceEntryName(target)?.let { properties["\$view_id"] = it }

        target.contentDescription?.toString()?.takeIf { it.isNotEmpty() }?.let {
            // Accessibility labels pass through the same redaction rules as visible text.
            properties["\$accessibility_label"] = redactIfNeeded(target, it)
        }

        // Only inspect text for TextView instances; never recurse into
        // textual subviews of non-text parents.
        if (target is TextView) {
            target.text?.toString()?.takeIf { it.isNotEmpty() }?.let {
                properties["\$el_text"] = redactIfNeeded(target, it)
            }
        }

        analytics.track(SelraTorAnalyticsEvent("\$autocapture", properties))
    }

    // ── Hit testing ────────────────────────────────────────────

    private fun hitTest(view: View, x: Float, y: Float): View? {
        // Any view that is not VISIBLE, whether INVISIBLE or GONE, hides its whole subtree from
        // the hit test.
        if (view.visibility != View.VISIBLE) return null
        if (!isPointInView(view, x, y)) return null

        if (view is ViewGroup) {
            // Children are scanned from last to first because later children draw on top, so with
            // overlapping children at indices 0 and 1, index 1 wins. If no child contains the
            // point, the group itself is returned.
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                hitTest(child, x, y)?.let { return it }
            }
        }
        return view
    }

    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        val left = loc[0]
        val top = loc[1]
        val right = left + view.width
        val bottom = top + view.height
        // Bounds are inclusive on every side. A view at left 100 with width 50 spans 100..150, so
        // a tap at x = 150 also hits a neighbour starting at 150, and the reverse child order
        // decides which one wins.
        return x >= left && x <= right && y >= top && y <= bottom
    }

    // ── Marker checks ──────────────────────────────────────────

    private fun isNoCapture(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (markerMatches(current, NO_CAPTURE)) return true
            current = current.parent as? View
        }
        return false
    }

    private fun isMasked(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (markerMatches(current, MASK)) return true
            current = current.parent as? View
        }
        return false
    }

    private fun markerMatches(view: View, marker: String): Boolean {
        (view.tag as? String)?.let { if (it.contains(marker)) return true }
        resourceEntryName(view)?.let { if (it.contains(marker)) return true }
        // Tag and name matches are substring checks, so a tag such as "footer bd-no-capture"
        // counts. Ignored classes count only as no-capture and never cause masking.
        if (config.ignoreClasses.any { view.javaClass.simpleName.contains(it) }) {
            if (marker == NO_CAPTURE) return true
        }
        return false
    }

    // ── Redaction ──────────────────────────────────────────────

    private fun redactIfNeeded(view: View, text: String): String {
        // Checks run from broadest to narrowest. Password fields are always redacted, even when
        // maskAllInputs is off.
        if (config.maskAllText) return REDACTED
        if (isMasked(view)) return REDACTED
        if (view is EditText) {
            if (isPasswordInput(view)) return REDACTED
            if (config.maskAllInputs) return REDACTED
        }
        return text
    }

    private fun isPasswordInput(view: EditText): Boolean {
        // inputType packs a class and a variation into one int, so each is split out with its mask
        // before comparing. A number field with the password variation is caught by the second
        // check.
        val variation = view.inputType and InputType.TYPE_MASK_VARIATION
        val klass = view.inputType and InputType.TYPE_MASK_CLASS

        val isTextPassword = klass == InputType.TYPE_CLASS_TEXT && (
            variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            )
        val isNumberPassword = klass == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD

        return isTextPassword || isNumberPassword
    }

    // ── Helpers ────────────────────────────────────────────────

    private fun resourceEntryName(view: View): String? {
        return try {
            // Views without an id have no entry name. An id missing from the resources makes
            // getResourceEntryName throw, and the catch turns that into null.
            if (view.id == View.NO_ID) null
            else view.resources.getResourceEntryName(view.id)
        } catch (_: Exception) {
            null
        }
    }

    // ── Test hooks ─────────────────────────────────────────────
    @JvmName("testIsNoCapture")
    internal fun testIsNoCapture(view: View): Boolean = isNoCapture(view)

    /**
     * Like testIsNoCapture, this exposes private decision logic to tests within the module.
     */
    @JvmName("testRedactIfNeeded")
    internal fun testRedactIfNeeded(view: View, text: String): String = redactIfNeeded(view, text)

    companion object {
        // These markers are searched for as substrings in a view's String tag and in its resource
        // entry name. REDACTED replaces any masked text or label.
        private const val NO_CAPTURE = "bd-no-capture"
        private const val MASK = "bd-mask"
        private const val REDACTED = "***"
    }
}
