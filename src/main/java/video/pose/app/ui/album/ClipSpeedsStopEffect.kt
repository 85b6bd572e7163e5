/*
 * Ties transfer-speed visibility on AlbumClips to the lifecycle: it is switched on at start and
 * switched off on stop or when the effect leaves composition.
 */
package video.pose.app.ui.album

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.album.AlbumClips

private class ClipSpeedsStopEffect(scope: LifecycleStartStopEffectScope, private val source: AlbumClips) : LifecycleStopOrDisposeEffectResult {
    /**
     * This runs for both stop and dispose, so the speeds are hidden even when the effect leaves
     * composition while started.
     */
    override fun runStopOrDisposeEffect() { source.transferSpeedsVisible(false) }
}

/** Shows transfer speeds once the lifecycle starts; [ClipSpeedsStopEffect] hides them again. */
internal fun clipSpeedsShown(scope: LifecycleStartStopEffectScope, source: AlbumClips): LifecycleStopOrDisposeEffectResult {
    source.transferSpeedsVisible(true)
    return ClipSpeedsStopEffect(scope, source)
}
