/*
 * Each Unit signal reloads the clips, recomputes upload runs and kicks the engine, then waits one
 * second before asking for background work.
 */
package video.pose.app.album

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadCollector(
    private val clips: OfflineAlbumClips,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        clips.reload()
        clips.recomputeUploadRuns()
        clips.engine.kick()
        delay(1_000)
        clips.askForBackgroundWork()
    }
}
