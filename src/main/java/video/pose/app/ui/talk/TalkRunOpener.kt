package video.pose.app.ui.talk

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.CopyProgress
import video.pose.app.album.RunLookup
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.t
import video.pose.core.interval.SessionIds

/**
 * Opens the video of a Talk card's own [ChatEnvelope.Run], keyed by that run and no other.
 *
 * A run that is not on the device is first looked up over the given channel from the run's own
 * `(session, run)` ids, then played. An original copy that is not ready yet is fetched and awaited
 * for up to [copyWaitMs].
 */
class TalkRunOpener(
    private val local: (ChatEnvelope.Run) -> Boolean,
    private val lookup: suspend (channel: String, sessionId: String, runId: String) -> RunLookup?,
    private val route: (AlbumReadKey) -> AlbumPlaybackRoute?,
    private val copyReady: suspend (AlbumReadKey) -> Boolean,
    private val copyProgress: suspend (AlbumReadKey) -> CopyProgress,
    private val copyChanges: StateFlow<Long>,
    private val fetchCopy: (AlbumReadKey) -> Unit,
    private val open: (ChatEnvelope.Run, AlbumReadKey) -> Boolean,
    private val notify: (String) -> Unit,
    private val copyWaitMs: Long = COPY_WAIT_MS,
) {
    private val inFlight = HashSet<String>()

    suspend fun open(run: ChatEnvelope.Run, channel: String?) {
        if (local(run)) return
        val key = run.sessionId + "\n" + run.runId
        // A second open of the same run while one is in progress only shows the loading notice and
        // returns, so a run is never looked up twice at once.
        if (!inFlight.add(key)) {
            notify(t("Loading video…", "视频加载中…"))
            return
        }
        try {
            // Without a channel no lookup is tried and the run counts as unreachable.
            val located = channel?.let { lookup(it, run.sessionId, run.runId) } ?: RunLookup.Unreachable
            when (located) {
                is RunLookup.Found -> {
                    // Prefer the card's own camera if the lookup lists it, otherwise the first one
                    // listed; an empty list leaves no camera and the video is reported
                    // unavailable.
                    val camera = run.cameraId.takeIf { it in located.cameraIds }
                        ?: located.cameraIds.firstOrNull()
                    // Without an owner no read key can be built, so the video is reported
                    // unavailable.
                    val owner = SessionIds.ownerOf(run.sessionId)
                    val address = camera?.let { owner?.let { only ->
                        AlbumReadKey(only, run.sessionId, run.runId, it)
                    } }
                    if (address == null || !play(run, address)) {
                        notify(t("Video unavailable", "视频不可用"))
                    }
                }
                RunLookup.Missing -> notify(t("Video unavailable", "视频不可用"))
                RunLookup.Unreachable ->
                    notify(t("Retry when online", "联网后重试"))
            }
        } finally {
            // Removed in finally so that a failed or cancelled open does not block later opens of
            // the same run.
            inFlight.remove(key)
        }
    }

    private enum class CopyWait { READY, FAILED, COMING }

    private suspend fun play(run: ChatEnvelope.Run, address: AlbumReadKey): Boolean {
        val routed = route(address) ?: return false
        // Only the original-copy route needs the copy fetched and waited for.
        if (routed != AlbumPlaybackRoute.ORIGINAL_COPY) return open(run, address)
        if (copyReady(address)) return open(run, address)
        return when (awaitCopy(address)) {
            CopyWait.READY -> open(run, address)
            CopyWait.FAILED -> false
            // Still on its way: the loading notice is already shown, so no failure notice.
            CopyWait.COMING -> true
        }
    }

    private suspend fun awaitCopy(address: AlbumReadKey): CopyWait {
        fetchCopy(address)
        notify(t("Loading video…", "视频加载中…"))
        var attempted = false
        var last = CopyProgress.NONE
        var outcome: CopyWait? = null
        withTimeoutOrNull(copyWaitMs) {
            while (outcome == null) {
                // Snapshot the change counter before probing: a copy that lands during the probe changes it,
                // so the wait below returns at once.
                val version = copyChanges.value
                last = copyProgress(address)
                when {
                    // DONE alone is not enough; the copy must also read as ready.
                    last == CopyProgress.DONE && copyReady(address) -> outcome = CopyWait.READY
                    last == CopyProgress.FETCHING -> attempted = true
                    // The fetch was seen running and has stopped without a ready copy.
                    attempted -> outcome = CopyWait.FAILED
                }
                // Waits for the next change instead of polling on a timer; the timeout cancels
                // this wait.
                if (outcome == null) copyChanges.first { it != version }
            }
        }
        // Timed out: only a copy whose fetch was never seen running and that already reports failure is failed;
        // anything else is still coming.
        return outcome
            ?: if (attempted || last != CopyProgress.FAILED) CopyWait.COMING else CopyWait.FAILED
    }

    companion object {
        const val COPY_WAIT_MS = 3_000L
    }
}
