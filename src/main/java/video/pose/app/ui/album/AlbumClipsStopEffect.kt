/*
 * Turns transfer speed display on for an AlbumClips source when the lifecycle starts, and returns
 * a result that turns it off again.
 */
package video.pose.app.ui.album

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.album.AlbumClips

private class AlbumClipsStopEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val source: AlbumClips,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs when the lifecycle stops or the effect is disposed, undoing the true set at start.
     */
    override fun runStopOrDisposeEffect() {
        source.transferSpeedsVisible(false)
    }
}

/** Shows transfer speeds once the lifecycle starts; [AlbumClipsStopEffect] hides them again. */
internal fun albumClipsSpeedsShown(scope: LifecycleStartStopEffectScope, source: AlbumClips): LifecycleStopOrDisposeEffectResult {
    source.transferSpeedsVisible(true)
    return AlbumClipsStopEffect(scope, source)
}
