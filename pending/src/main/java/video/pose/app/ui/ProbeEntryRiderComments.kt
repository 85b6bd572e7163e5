/*
 * Probes video comment sync capability once for the first clip, suspending until the clip source
 * emits a non-empty list. It returns early when there is no sync, no rider id, or sync is already
 * enabled.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.threads.VideoKey

internal suspend fun probeEntryRiderComments(
    graph: AppGraph,
    clipSource: AlbumClips,
    entryDeviceId: State<String?>,
) {
        val sync = graph.videoCommentsSync() ?: return
        val first = clipSource.clips.first { it.isNotEmpty() }.first()
        // Falls back to the entry device id, and a blank result skips the probe.
        val riderId = first.riderId ?: entryDeviceId.value ?: ""
        if (riderId.isBlank() || sync.enabledNow()) return
        // Cap the one-time probe at 15 seconds.
        try {
            withTimeoutOrNull(15_000) {
                sync.probeCapabilityOnce(VideoKey(riderId, first.key.sessionId, first.key.runId))
            }
        } catch (cause: CancellationException) {
            // Rethrown so the caller's cancellation still propagates past the catch-all below.
            throw cause
        } catch (_: Exception) {
            // Best-effort capability probe; failures are ignored.
        }
}
