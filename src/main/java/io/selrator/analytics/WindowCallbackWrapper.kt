/*
 * Forwards every Window.Callback method unchanged to the callback given at construction and
 * returns its result as is. The class is open and each method is a plain override. A subclass can
 * override one method, such as dispatchTouchEvent, to see events and then call super to keep the
 * window's original handling. The wrapped property hands back that original callback to code
 * holding the wrapper.
 */
package io.selrator.analytics

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * A wrapper around Window.Callback that allows intercepting touch events.
 * All methods delegate to the wrapped callback.
 */
open class WindowCallbackWrapper(private val delegate: Window.Callback) : Window.Callback {

    /**
     * Returns the very instance passed to the constructor, not a copy.
     */
    val wrapped: Window.Callback
        get() = delegate

    /**
     * Key events pass through untouched; the returned Boolean is the delegate's own answer on
     * whether the event was handled.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean =
        delegate.dispatchKeyEvent(event)

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean =
        delegate.dispatchKeyShortcutEvent(event)

    /**
     * The usual override point for observing touches; an override should still return the
     * delegate's result, since the window reads it as whether the touch was consumed.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean =
        delegate.dispatchTouchEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean =
        delegate.dispatchTrackballEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean =
        delegate.dispatchGenericMotionEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
        delegate.dispatchPopulateAccessibilityEvent(event)

    override fun onCreatePanelView(featureId: Int): View? =
        delegate.onCreatePanelView(featureId)

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
        delegate.onCreatePanelMenu(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        delegate.onPreparePanel(featureId, view, menu)

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
        delegate.onMenuOpened(featureId, menu)

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        delegate.onMenuItemSelected(featureId, item)

    /**
     * Void callbacks just forward, so the delegate still sees every window, focus and attachment
     * change.
     */
    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        delegate.onWindowAttributesChanged(attrs)
    }

    override fun onContentChanged() {
        delegate.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        delegate.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        delegate.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested(): Boolean =
        delegate.onSearchRequested()

    /**
     * Both onSearchRequested overloads are forwarded on their own, so the delegate handles each
     * overload itself instead of one calling the other.
     */
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean =
        delegate.onSearchRequested(searchEvent)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        delegate.onWindowStartingActionMode(callback)

    /**
     * The typed overload is forwarded with its type argument intact, and the delegate's
     * ActionMode, possibly null, is returned unchanged.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        delegate.onWindowStartingActionMode(callback, type)

    /**
     * Action mode start and finish notifications reach the delegate in the order the window sends
     * them.
     */
    override fun onActionModeStarted(mode: ActionMode?) {
        delegate.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        delegate.onActionModeFinished(mode)
    }
}
