package video.pose.app.ui.album

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip

/**
 * Native share flow behind the clip UI.
 *
 * One clip and the whole selection both run here: each clip yields a read
 * request, which is prepared into share items and combined into a single
 * chooser intent. At most one action runs at a time, and [cancel] stops the
 * running one.
 *
 * The chooser is only started when the action ticket captured at click time
 * is still current and commits the handoff. Failures collapse to a notice.
 */
internal class ClipSharing(
    private val context: Context,
    private val source: AlbumClips,
    private val scope: CoroutineScope,
    private val start: (Intent) -> Unit,
    private val actions: ClipActionScope = ClipActionScope(),
) {
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    private var operation: Job? = null

    /**
     * With no action ever started this does nothing.
     */
    fun cancel() {
        operation?.cancel()
    }

    /**
     * The share flow for one clip.
     *
     * The action ticket and the read request are captured synchronously; only
     * preparation crosses a suspension boundary. The offer is closed once the
     * flow ends, whether the chooser started or not.
     *
     * [link] is an optional cloud-link resolver: its result (null = no link, or
     * the attempt timed out / failed) rides along as chooser text. It starts
     * before the share handle is prepared and is bounded by a timeout so it can
     * never hold the chooser back for long.
     */
    fun share(
        clip: Clip,
        cameraId: String,
        link: (suspend () -> String?)? = null,
        original: Boolean = false,
    ) {
        // One action at a time: a second tap while busy is ignored.
        if (busy) return
        val ticket = actions.capture()
        // Failing here starts nothing - no chooser, no handle.
        val request = source.captureOwnLocalRead(clip, cameraId)
        if (request == null) {
            notice = SHARE_VIDEO_UNAVAILABLE
            return
        }
        busy = true
        notice = SHARE_PREPARING
        operation = scope.launch {
            var offer: AlbumShareOffer? = null
            try {
                // A link past the latency budget simply shares without one.
                val cloud = link?.let {
                    // The link lookup starts before preparation so both run together; a timeout
                    // past 1500 ms or any non-cancellation failure yields null.
                    async<String?> {
                        try {
                            withTimeoutOrNull(1500L) { it() }
                        } catch (error: kotlinx.coroutines.CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            null
                        }
                    }
                }
                val result = if (original) {
                    source.prepareOwnLocalOriginal(request)
                } else {
                    source.prepareOwnLocalShare(request)
                }
                offer = (result as? AlbumShareResult.Ready)?.offer
                // A stale ticket ends quietly: the offer is released and no notice replaces what
                // the newer action shows.
                if (!ticket.current()) {
                    offer?.close()
                    busy = false
                    return@launch
                }
                val preparedOffer = offer
                if (preparedOffer == null || preparedOffer.items.isEmpty()) {
                    notice = albumReadNotice(result, CANNOT_SHARE)
                    offer?.close()
                    busy = false
                    return@launch
                }
                // The link is awaited only once a non-empty offer is ready.
                val extra = cloud?.await()
                // The chooser starts only if the offer is still current and the ticket commits its
                // handoff; a stale ticket or offer ends in CANNOT_SHARE instead.
                if (preparedOffer.current() && ticket.commit { preparedOffer.handoff() }) {
                    start(shareChooser(context, preparedOffer.items, extra))
                    notice = null
                } else {
                    notice = CANNOT_SHARE
                }
                // The offer is closed whether or not the chooser started, matching every other
                // exit path.
                preparedOffer.close()
                busy = false
            } catch (error: CancellationException) {
                offer?.close()
                busy = false
                throw error
            } catch (error: Exception) {
                // Only a still-current action may report its failure, so a stale one cannot
                // overwrite a newer notice.
                if (ticket.current()) notice = exportFailure(error, CANNOT_SHARE)
                offer?.close()
                busy = false
            } catch (error: Throwable) {
                offer?.close()
                busy = false
                throw error
            }
        }
    }

    fun share(clips: List<Clip>, original: Boolean = false) {
        if (busy) return
        val ticket = actions.capture()
        // Read requests are captured synchronously, before anything suspends.
        val captured = captureOwnLocalBatch(source, clips)
        busy = true
        notice = SHARE_PREPARING
        operation = scope.launch {
            var batch: ClipOwnLocalBatch? = null
            try {
                batch = prepareOwnLocalBatch(captured.requests, captured.skipped) { request, skipped ->
                    if (!ticket.current()) {
                        // The ticket went stale before this item: start nothing.
                        AlbumShareResult.Unavailable
                    } else if (original) {
                        source.prepareOwnLocalOriginal(request, skipped)
                    } else {
                        source.prepareOwnLocalShare(request, skipped)
                    }
                }
                // A stale ticket leaves no notice; finally still closes the batch and clears busy.
                if (!ticket.current()) {
                    return@launch
                }
                // Admission commits under the ticket; only admitted items reach the chooser.
                val admission = admitOwnLocalBatch(batch) { admission -> ticket.commit(admission) }
                val items = admission.admitted.flatMap { it.items }
                if (items.isEmpty()) {
                    notice = SHARE_NOTHING
                } else {
                    start(shareChooser(context, items))
                    notice = sharePreparedNotice(
                        admission.admitted.size,
                        batch.skipped + admission.skipped.size,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (ticket.current()) {
                    notice = CANNOT_SHARE
                }
            } finally {
                // Closing runs on every exit, including after the chooser has started with
                // admitted items.
                batch?.close()
                busy = false
            }
        }
    }

    fun clearNotice() {
        notice = null
    }
}
