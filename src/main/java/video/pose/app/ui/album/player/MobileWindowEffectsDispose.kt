/*
 * Builds the dispose step of a Compose DisposableEffect, which shows the system bars again with
 * swipe behaviour, but only if the player was both active and maximized.
 */
package video.pose.app.ui.album.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Brings the system bars back when an active, maximized player leaves. */
internal fun MobileWindowEffectsDispose(
    active: Boolean,
    maximized: Boolean,
    controller: WindowInsetsControllerCompat?,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        if (active && maximized) {
            // If the controller is null, both calls are skipped and the bars stay as they were.
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
