package video.pose.app.ui

import android.app.Activity
import android.content.ContextWrapper
import android.os.Build
import android.view.ActionMode
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.inspector.WindowInspector
import androidx.compose.ui.window.DialogWindowProvider
import java.util.Collections
import java.util.WeakHashMap

/**
 * Routes recording keys from this Activity's other windows, such as Compose dialogs, to
 * the [RecordingKeyBinding].
 *
 * Window roots are found with [android.view.inspector.WindowInspector.getGlobalWindowViews]
 * (API 29+) whenever a watched root loses focus. A root hosting a [DialogWindowProvider]
 * gets a forwarding [Window.Callback]; any other root gets a
 * [View.addOnUnhandledKeyEventListener] (API 28+).
 */
internal class RecordingKeyWindows(
    private val activity: Activity,
    private val binding: RecordingKeyBinding,
) {

    /**
     * Volatile so that a handler set on one thread is seen on others.
     */
    @Volatile
    var handler: RecordingKeyHandler? = null

    // root views already watched, held weakly
    private val watched = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    /** Watch the Activity window now; other roots are picked up when a watched one loses focus. */
    fun install() {
        watch(activity.window.decorView)
    }

    /**
     * Passes the handler whether another window of this Activity holds focus (false when the
     * Activity window itself has it); does nothing when none of its windows has focus.
     */
    fun press(only: RecordingKeyAction? = null) =
        endOnly()?.let { handler?.press?.invoke(it, only) } == true

    /**
     * Null when no window of this Activity has focus or no handler is set.
     */
    fun admits() = endOnly()?.let { handler?.admits?.invoke(it) }

    fun stop() = endOnly()?.let { handler?.stop?.invoke(it) }

    /**
     * False when the Activity window has focus, true when another owned window does, null when
     * none does.
     */
    private fun endOnly(): Boolean? {
        if (activity.hasWindowFocus()) return false
        // Any focused owned root other than the Activity decor counts as "over a dialog". Below
        // API 29 roots() is empty, so this is always false there.
        val overDialog = roots().any { it !== activity.window.decorView && it.hasWindowFocus() }
        return if (overDialog) true else null
    }

    /** Applies the binding to a key event; false lets it pass on. */
    fun key(event: KeyEvent): Boolean {
        // Keys the binding rejects pass on untouched; other actions, such as ACTION_MULTIPLE, pass
        // on as well.
        if (!binding.accepts(event.keyCode, event.fromExternalDevice())) return false
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> binding.down(event.repeatCount)
            KeyEvent.ACTION_UP -> binding.up()
            else -> false
        }
    }

    private fun watch(root: View) {
        // add() is false for a root already in the set, so each root gets one focus listener.
        if (!watched.add(root)) return
        root.viewTreeObserver.addOnWindowFocusChangeListener { gained ->
            // focus moved between windows
            binding.invalidate()
            // Losing focus usually means a new window took it, so scan for roots not yet watched.
            if (!gained) adopt()
        }
    }

    /** Attach to this Activity's window roots not yet watched. */
    private fun adopt() {
        for (root in roots()) {
            if (root in watched) continue
            // Added to watched before wiring, so a later scan skips it even if it has neither a
            // dialog nor API 28.
            watch(root)
            val dialogWindow = dialogWindow(root)
            when {
                dialogWindow != null -> {
                    // Skips wrapping a callback that already forwards here, so keys are never
                    // applied twice.
                    if (dialogWindow.callback !is Forwarding) {
                        dialogWindow.callback = Forwarding(dialogWindow.callback)
                    }
                }

                // Non-dialog roots only get keys that no view consumed.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                    root.addOnUnhandledKeyEventListener { _, event -> key(event) }
            }
        }
    }

    private fun roots(): List<View> =
        // window roots of this Activity; none below API 29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The list holds every window root in the process, so the filter keeps only this
            // Activity's roots.
            @Suppress("UNCHECKED_CAST")
            WindowInspector.getGlobalWindowViews()
        } else {
            emptyList()
        }.filter { it.owned() }

    /** Whether the view's context unwraps to this Activity. */
    private fun View.owned(): Boolean {
        var context = context
        // An Activity is itself a ContextWrapper, so the identity check must stop the unwrapping
        // before it goes past it.
        while (context !== activity && context is ContextWrapper) context = context.baseContext
        return context === activity
    }

    private fun dialogWindow(view: View): Window? {
        // Depth-first search; the first provider found wins.
        if (view is DialogWindowProvider) return view.window
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            dialogWindow(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    /** Forwards every callback; only the key path is intercepted. */
    private inner class Forwarding(
        private val original: Window.Callback,
    ) : Window.Callback {
        /**
         * Short-circuit: a key the binding consumes never reaches the dialog's own callback, so
         * the dialog cannot act on it first.
         */
        override fun dispatchKeyEvent(event: KeyEvent) = key(event) || original.dispatchKeyEvent(event)
        override fun onProvideKeyboardShortcuts(
            data: MutableList<KeyboardShortcutGroup>?,
            menu: Menu?,
            deviceId: Int,
        ) = original.onProvideKeyboardShortcuts(data, menu, deviceId)

        override fun onPointerCaptureChanged(hasCapture: Boolean) = original.onPointerCaptureChanged(hasCapture)
        override fun dispatchGenericMotionEvent(event: MotionEvent?) = original.dispatchGenericMotionEvent(event)
        override fun dispatchKeyShortcutEvent(event: KeyEvent?) = original.dispatchKeyShortcutEvent(event)
        override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?) =
            original.dispatchPopulateAccessibilityEvent(event)

        override fun dispatchTouchEvent(event: MotionEvent?) = original.dispatchTouchEvent(event)
        override fun dispatchTrackballEvent(event: MotionEvent?) = original.dispatchTrackballEvent(event)
        override fun onActionModeFinished(mode: ActionMode?) = original.onActionModeFinished(mode)
        override fun onActionModeStarted(mode: ActionMode?) = original.onActionModeStarted(mode)
        override fun onAttachedToWindow() = original.onAttachedToWindow()
        override fun onContentChanged() = original.onContentChanged()
        override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
            original.onCreatePanelMenu(featureId, menu)

        override fun onCreatePanelView(featureId: Int) = original.onCreatePanelView(featureId)
        override fun onDetachedFromWindow() = original.onDetachedFromWindow()
        override fun onMenuItemSelected(featureId: Int, item: MenuItem) =
            original.onMenuItemSelected(featureId, item)

        override fun onMenuOpened(featureId: Int, menu: Menu) = original.onMenuOpened(featureId, menu)
        override fun onPanelClosed(featureId: Int, menu: Menu) = original.onPanelClosed(featureId, menu)
        override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) =
            original.onPreparePanel(featureId, view, menu)

        override fun onSearchRequested() = original.onSearchRequested()
        override fun onSearchRequested(searchEvent: SearchEvent?) = original.onSearchRequested(searchEvent)
        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
            original.onWindowAttributesChanged(attrs)

        override fun onWindowFocusChanged(hasFocus: Boolean) = original.onWindowFocusChanged(hasFocus)
        override fun onWindowStartingActionMode(callback: ActionMode.Callback?) =
            original.onWindowStartingActionMode(callback)

        override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int) =
            original.onWindowStartingActionMode(callback, type)
    }
}
