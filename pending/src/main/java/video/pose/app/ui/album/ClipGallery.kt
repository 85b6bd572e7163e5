package video.pose.app.ui.album

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip

// Saves own local clips to the gallery, one at a time or as a prepared batch.
class ClipGallery(
    private val context: Context,
    private val source: AlbumClips,
    private val scope: CoroutineScope,
    private val actions: ClipActionScope = ClipActionScope(),
) {
    var notice: String? by mutableStateOf<String?>(null)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set

    private var operation: Job? = null

    fun cancel() {
        operation?.cancel()
    }

    // Writes on the IO dispatcher; the caller's context is checked so cancellation stops the write.
    private suspend fun publish(offer: AlbumShareOffer, ticket: ClipActionTicket): Int =
        coroutineContext.let { operationToken ->
            withContext(Dispatchers.IO) {
                saveToGallery(
                    context,
                    offer.items,
                    isCurrent = {
                        operationToken.ensureActive()
                        ticket.current() && offer.current()
                    },
                    onPublished = {
                        operationToken.ensureActive()
                        ticket.commit(offer::handoff)
                    },
                )
            }
        }

    fun save(
        clip: Clip,
        cameraId: String,
        original: Boolean = false,
    ) {
        // Only one save runs at a time; calls made while busy are dropped, not queued.
        if (busy) return
        val ticket = actions.capture()
        val request = source.captureOwnLocalRead(clip, cameraId)
        // With no read request nothing is launched, so busy stays false.
        if (request == null) {
            notice = COULD_NOT_SAVE
            return
        }
        busy = true
        notice = null
        operation = scope.launch {
            var offer: AlbumShareOffer? = null
            try {
                val result =
                    if (original) {
                        source.prepareOwnLocalOriginal(request)
                    } else {
                        source.prepareOwnLocalShare(request)
                    }
                // The offer is kept before the ticket check so the finally block still closes it
                // when the result arrives stale.
                offer = (result as? AlbumShareResult.Ready)?.offer
                if (!ticket.current()) {
                    return@launch
                }
                val ready = offer
                if (ready != null) {
                    val completed = publish(ready, ticket)
                    // A stale ticket leaves the notice alone, so a superseded save cannot
                    // overwrite newer feedback.
                    if (ticket.current()) {
                        notice =
                            if (completed == ready.items.size && completed > 0) {
                                SAVED_TO_GALLERY
                            } else {
                                COULD_NOT_SAVE
                            }
                    }
                } else {
                    notice = result.albumReadNotice(COULD_NOT_SAVE)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so the generic Exception handler below never turns a cancel into a
                // COULD_NOT_SAVE notice.
                throw cancellation
            } catch (exception: Exception) {
                if (ticket.current()) notice = exception.exportFailure(COULD_NOT_SAVE)
            } finally {
                // The offer is closed on every exit: success, failure, stale ticket or
                // cancellation.
                offer?.close()
                // Cleared in finally so a cancelled or failed save never leaves the gallery stuck
                // busy.
                busy = false
            }
        }
    }

    // Clips are published one prepared group after another; skipped and unsaved items
    // are counted into the notice. Publishing stops once the ticket is no longer current.
    fun save(
        clips: List<Clip>,
        original: Boolean = false,
    ) {
        if (busy) return
        val ticket = actions.capture()
        val capture = captureOwnLocalBatch(source, clips)
        busy = true
        notice = null
        operation = scope.launch {
            var batch: ClipOwnLocalBatch? = null
            try {
                val prepared =
                    prepareOwnLocalBatch(capture.requests, capture.skipped) { request, cancellation ->
                        if (!ticket.current()) {
                            // Once the ticket is stale, the remaining requests are answered as
                            // Unavailable instead of being prepared.
                            AlbumShareResult.Unavailable
                        } else if (original) {
                            source.prepareOwnLocalOriginal(request, cancellation)
                        } else {
                            source.prepareOwnLocalShare(request, cancellation)
                        }
                    }
                batch = prepared
                var saved = 0
                var failed = prepared.skipped
                for (item in prepared.prepared) {
                    if (!ticket.current()) break
                    val completed = publish(item.offer, ticket)
                    saved += completed
                    // Items of a group that were not published count as failed; for example, 3
                    // items with 2 completed adds 1.
                    failed += item.items.size - completed
                }
                if (ticket.current()) {
                    notice =
                        if (saved > 0) {
                            gallerySavedNotice(saved, failed)
                        } else {
                            COULD_NOT_SAVE
                        }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation propagates instead of becoming a failure notice.
                throw cancellation
            } catch (exception: Exception) {
                if (ticket.current()) notice = COULD_NOT_SAVE
            } finally {
                batch?.close()
                busy = false
            }
        }
    }

    fun clearNotice() {
        notice = null
    }
}
