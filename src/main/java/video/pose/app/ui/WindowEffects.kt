package video.pose.app.ui

/** The `Activity` behind this context, found by unwrapping context wrappers, or null. */
fun android.content.Context.findActivity(): android.app.Activity? {
    var c = this
    while (c is android.content.ContextWrapper) {
        // Checked before unwrapping, since an Activity is itself a ContextWrapper.
        if (c is android.app.Activity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Keep this window's screen awake while [enabled] and the lifecycle is at least STARTED.
 * The hold is released when the lifecycle drops below STARTED, when [enabled] turns false,
 * and when the composition leaves.
 */
@androidx.compose.runtime.Composable
fun KeepScreenOn(enabled: Boolean = true) {
    val view = androidx.compose.ui.platform.LocalView.current
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    // Keying on enabled restarts the effect when it changes, and onDispose releases the old hold
    // first.
    androidx.compose.runtime.DisposableEffect(view, lifecycle, enabled) {
        var hold: AutoCloseable? = null
        fun applyHold() {
            if (enabled && lifecycle.currentState.isAtLeast(
                    androidx.lifecycle.Lifecycle.State.STARTED
                )
            ) {
                // The null check keeps repeated events from stacking more than one hold per
                // effect.
                if (hold == null) hold = video.pose.app.ui.WindowScreenHolds.acquire(view)
            } else {
                hold?.close()
                hold = null
            }
        }
        // Every lifecycle event re-checks the state, so the hold follows STARTED up and down.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, _ -> applyHold() }
        lifecycle.addObserver(observer)
        applyHold()
        onDispose {
            lifecycle.removeObserver(observer)
            hold?.close()
        }
    }
}
