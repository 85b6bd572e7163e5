/*
 * Starts compare-screen playback for one CompareSource and returns quietly whenever a precondition
 * fails. Each branch checks playbackAdmitted. The Run and DemoRef paths recheck admission and that
 * the screen is still COMPARE after their steps, since the user may leave or lose admission in the
 * meantime. Run sources go through the album playback steps (refresh, route, await, capture,
 * prepare), demos go through the device's demo copies, and archived sources do nothing.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipKey
import video.pose.app.album.demos.DemoEntry
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.calls.PlayerWorkspaceState

/** Starts playback for the chosen compare source: album runs, demos and demo references. */
suspend fun playCompareSource(
    src: CompareSource,
    playbackAdmitted: () -> Boolean,
    clipSource: AlbumClips,
    workspace: PlayerWorkspaceState,
    presentPlayer: PlayerWorkspaceState,
    watchInCall: Boolean,
    graph: AppGraph,
    demoChoices: List<DemoEntry.Published>,
    screen: MutableState<Screen>,
    entryDeviceId: State<String?>,
) {
    when (src) {
        is CompareSource.Run -> {
            // Admission is checked before and after awaiting a capturable clip.
            if (!playbackAdmitted()) return
            val key = AlbumReadKey(src.ref.riderId, src.ref.sessionId, src.ref.runId, src.cameraId)
            // Refreshing first lets the route lookup see the latest album state; a null route ends
            // the call.
            clipSource.refresh()
            val route = clipSource.playback.route(key) ?: return
            // An ORIGINAL_COPY route only starts a download and returns without preparing
            // playback.
            if (route == AlbumPlaybackRoute.ORIGINAL_COPY) {
                // downloadFirst is chosen only when workspace is the very same object as
                // presentPlayer (identity, not equality) and watchInCall is true.
                if (workspace === presentPlayer && watchInCall) {
                    clipSource.downloadFirst(ClipKey(key.sessionId, key.runId), key.cameraId)
                } else {
                    clipSource.download(ClipKey(key.sessionId, key.runId), key.cameraId)
                }
                return
            }
            // A false result from awaitCapturable ends the call before any capture is attempted.
            if (!clipSource.playback.awaitCapturable(key, route)) return
            if (screen.value != Screen.COMPARE || !playbackAdmitted()) return
            // A null capture request also ends the call, so prepare only ever receives a real
            // request.
            val request = clipSource.playback.capture(key, route) ?: return
            clipSource.playback.prepare(request)
            if (screen.value != Screen.COMPARE || !playbackAdmitted() || !request.current()) return
        }
        is CompareSource.Demo -> if (screen.value == Screen.COMPARE && playbackAdmitted()) entryDeviceId.value?.let { deviceId ->
            graph.demoCopies(deviceId)?.run {
                // request is called before run, both on the demo copies for the current entry
                // device.
                request(src.entry)
                run(src.entry.id)
            }
        }
        is CompareSource.DemoRef -> {
            // Admission is checked before account or device use.
            if (!playbackAdmitted()) return
            // The identity epoch is recorded here so the later checks can detect an account change
            // while this call runs.
            val startedEpoch = graph.account.identityEpoch.value
            val ownerDeviceId = entryDeviceId.value ?: return
            // The published demo must match the reference's id, camera and stream; otherwise
            // nothing plays.
            val entry = demoChoices.firstOrNull { it.id == src.ref.demoId }
                ?.takeIf { it.id == src.ref.demoId && it.cameraId == src.ref.cameraId && it.streamId == src.ref.streamId }
                ?: return
            // The device in graph.view must still equal the owner device read above, and the epoch
            // must be unchanged.
            if (screen.value != Screen.COMPARE || !playbackAdmitted() ||
                graph.account.identityEpoch.value != startedEpoch ||
                graph.view.value.deviceId != ownerDeviceId
            ) return
            val copies = graph.demoCopies(ownerDeviceId) ?: return
            copies.request(entry)
            copies.run(entry.id)
            if (screen.value != Screen.COMPARE || !playbackAdmitted() ||
                graph.account.identityEpoch.value != startedEpoch
            ) return
        }
        is CompareSource.Archived -> Unit
    }
}
