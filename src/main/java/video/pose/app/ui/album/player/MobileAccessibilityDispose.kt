/*
 * Builds the dispose step of a Compose DisposableEffect, which detaches the given
 * touch-exploration listener from the accessibility manager.
 */
package video.pose.app.ui.album.player

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the touch-exploration listener when the effect leaves. */
internal fun MobileAccessibilityDispose(
    manager: AccessibilityManager?,
    listener: AccessibilityManager.TouchExplorationStateChangeListener,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // When no manager is present, nothing is removed.
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
