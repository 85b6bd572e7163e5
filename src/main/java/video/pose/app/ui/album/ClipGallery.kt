/*
 * Saves clips to the device video collection and reports the outcome through observable state. A
 * save call takes a ticket from the action scope and asks AlbumClips for a read request. In a
 * coroutine it prepares either share or original offers and passes each offer to saveToGallery.
 * That function inserts hidden MediaStore rows, copies the bytes, and makes the rows visible only
 * once the ticket's commit succeeds. The ticket is checked between steps, so work from a retired
 * or replaced gallery is dropped without a notice. rememberClipGallery ties the gallery and its
 * action scope to the composition, cancelling and retiring them on dispose.
 */
package video.pose.app.ui.album

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumShareItem
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip
import video.pose.app.ui.t

// Saves own local clips to the gallery, one at a time or as a prepared batch.
class ClipGallery(
    private val context: Context,
    private val source: AlbumClips,
    private val scope: CoroutineScope,
    private val actions: ClipActionScope = ClipActionScope(),
) {
    /**
     * This is Compose state, so the UI recomposes when it changes. Each save clears it, and the
     * coroutine writes it only while its ticket is still current.
     */
    var notice: String? by mutableStateOf<String?>(null)
        private set
    /**
     * Guards against overlapping saves: both save overloads return at once while this is true. The
     * launched job's finally block resets it, even on cancellation.
     */
    var busy: Boolean by mutableStateOf(false)
        private set

    /**
     * Holds only the most recently launched job, which is the one cancel() stops.
     */
    private var operation: Job? = null

    fun cancel() {
        operation?.cancel()
    }

    // Writes on the IO dispatcher; the caller's context is checked so cancellation stops the write.
    private suspend fun publish(offer: AlbumShareOffer, ticket: ClipActionTicket): Int =
        coroutineContext.let { operationToken ->
            withContext(Dispatchers.IO) {
                // ensureActive throws CancellationException once the caller's job is cancelled.
                // saveToGallery rethrows it, and its finally block deletes rows that were not
                // published. The commit result decides whether the pending rows are made visible.
                saveToGallery(
                    context,
                    offer.items,
                    current = {
                        operationToken.ensureActive()
                        ticket.current() && offer.current()
                    },
                    commit = {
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
        // A call while busy is ignored silently and leaves the current notice as it is.
        if (busy) return
        // The ticket is captured before any work, so every later current() check is measured
        // against the state at call time.
        val ticket = actions.capture()
        val request = source.captureOwnLocalRead(clip, cameraId)
        // A null request launches no job, so busy stays false and only the notice changes.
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
                // A result that is not Ready leaves offer null, and the else branch turns it into
                // a notice.
                offer = (result as? AlbumShareResult.Ready)?.offer
                // A stale ticket returns without a notice, and finally still closes the offer and
                // clears busy.
                if (!ticket.current()) {
                    return@launch
                }
                val ready = offer
                if (ready != null) {
                    val completed = publish(ready, ticket)
                    if (ticket.current()) {
                        notice =
                            if (completed == ready.items.size && completed > 0) {
                                SAVED_TO_GALLERY
                            } else {
                                COULD_NOT_SAVE
                            }
                    }
                } else {
                    notice = albumReadNotice(result, COULD_NOT_SAVE)
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so it is never reported as a save failure.
                throw cancellation
            } catch (exception: Exception) {
                if (ticket.current()) notice = exportFailure(exception, COULD_NOT_SAVE)
            } finally {
                // The offer is closed only after publish has returned or thrown.
                offer?.close()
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
        // Runs synchronously before the launch, and its skipped count seeds the failure tally.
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
                // Worked example: 5 clips with 1 skipped, then two groups of 2 items that publish
                // 2 and 1. That gives saved 3 and failed 1+0+1=2, so the notice reads "Saved 3,
                // skipped 2."
                var failed = prepared.skipped
                for (item in prepared.prepared) {
                    // Stops publishing further groups, while groups already published stay in the
                    // gallery.
                    if (!ticket.current()) break
                    val completed = publish(item.offer, ticket)
                    saved += completed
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
                throw cancellation
            } catch (exception: Exception) {
                // Unlike the single save, any exception here maps straight to COULD_NOT_SAVE
                // without going through exportFailure.
                if (ticket.current()) notice = COULD_NOT_SAVE
            } finally {
                // Closes every prepared group, including ones never published after an early
                // break.
                batch?.close()
                busy = false
            }
        }
    }

    fun clearNotice() {
        notice = null
    }
}

/**
 * Used as the subfolder under the Movies directory.
 */
const val RELATIVE_PATH = "Pose Video"

val SAVED_TO_GALLERY: String get() = t("Saved to gallery", "已保存到相册")
val COULD_NOT_SAVE: String get() =
    t("Could not save to gallery", "无法保存到相册")

/**
 * A skipped count of zero selects the shorter message.
 */
fun gallerySavedNotice(saved: Int, skipped: Int): String = if (skipped > 0) {
    t(
        "Saved {saved}, skipped {skipped}.",
        "已保存 {saved} 个，跳过 {skipped} 个。",
        "saved" to saved,
        "skipped" to skipped,
    )
} else {
    t("Saved {saved}.", "已保存 {saved} 个", "saved" to saved)
}

/**
 * Only an exact message match selects the camera-in-use text.
 */
fun exportFailure(e: Exception, otherwise: String): String = if (e.message == "capture_busy") {
    t("Not while the camera is in use", "录像时不可用")
} else {
    otherwise
}

/**
 * MediaStore's RELATIVE_PATH and IS_PENDING columns are available from API 29. Below that level,
 * saveToGallery returns 0.
 */
fun gallerySaveSupported(sdk: Int = Build.VERSION.SDK_INT): Boolean = sdk >= 29

@Composable
fun rememberClipGallery(source: AlbumClips, actions: ClipActionScope? = null): ClipGallery {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a caller-supplied scope, the gallery owns one tied to this source.
    val lifetime = actions ?: remember(source) { ClipActionScope() }
    // When the lifetime leaves composition, it is retired, so tickets captured from it stop being
    // current.
    DisposableEffect(lifetime) {
        onDispose { lifetime.retire() }
    }
    // The revision is a remember key, so a new revision builds a new gallery with fresh state.
    val revision = lifetime.revision()
    val gallery = remember(source, context, scope, lifetime, revision) {
        ClipGallery(context, source, scope, lifetime)
    }
    // A replaced or disposed gallery has its running save cancelled.
    DisposableEffect(gallery) {
        onDispose { gallery.cancel() }
    }
    return gallery
}

fun saveToGallery(
    context: Context,
    items: List<AlbumShareItem>,
    sdk: Int = Build.VERSION.SDK_INT,
    current: () -> Boolean = { true },
    commit: () -> Boolean = { true },
    beforePublish: () -> Unit = {},
): Int {
    // Returns 0 for an unsupported SDK, an empty list or more than 32 items, without touching the
    // resolver.
    if (!gallerySaveSupported(sdk) || items.isEmpty() || items.size > 32) return 0
    val resolver = context.contentResolver
    val inserted = ArrayList<Uri>()
    val published = HashSet<Uri>()
    try {
        items.forEach { item ->
            current() || throw IllegalStateException("gallery action retired")
            // A zero or negative size fails the check and aborts the whole save.
            check(item.sizeBytes > 0)
            val uri = resolver.insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, item.displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/" + RELATIVE_PATH,
                    )
                    // A pending row stays hidden from other apps until IS_PENDING is cleared
                    // below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                },
            ) ?: return 0
            inserted.add(uri)
            resolver.openOutputStream(uri, "w").use { out ->
                checkNotNull(out)
                resolver.openInputStream(item.uri).use { input ->
                    checkNotNull(input)
                    var total = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked on both sides of read, because a read can block for a long time.
                        current() ||
                            throw IllegalStateException("gallery action retired")
                        val n = input.read(buffer)
                        current() ||
                            throw IllegalStateException("gallery action retired")
                        if (n < 0) break
                        // A read of zero bytes is treated as an error so the loop cannot spin
                        // forever.
                        check(n > 0) { "gallery input made no progress" }
                        // addExact throws ArithmeticException on overflow, which the generic catch
                        // handles.
                        total = Math.addExact(total, n.toLong())
                        // For example, with sizeBytes 100, reads adding up to 120 fail here before
                        // the extra bytes are written.
                        check(total <= item.sizeBytes) { "gallery input grew" }
                        out.write(buffer, 0, n)
                    }
                    // The copy must match the declared size exactly.
                    check(total == item.sizeBytes) { "gallery short read" }
                    out.flush()
                    current() ||
                        throw IllegalStateException("gallery action retired")
                }
            }
        }
        // Runs after every item is copied but before the final current() and commit checks.
        beforePublish()
        current() || throw IllegalStateException("gallery action retired")
        // A refused commit returns 0, and finally deletes every pending row.
        if (!commit()) {
            return 0
        }
        // Rows are published in insertion order. The first update that does not affect exactly one
        // row stops the loop, so later rows stay pending, get deleted, and the count returned is
        // partial.
        for (uri in inserted) {
            val update = resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
            if (update != 1) break
            published.add(uri)
        }
        return published.size
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Rows already published before the exception stay visible and are counted.
        return published.size
    } finally {
        // Whatever was inserted but not published is removed again.
        inserted.filterNot(published::contains).forEach {
            // runCatching keeps a failed delete from hiding the return value or the rethrown
            // cancellation.
            runCatching { resolver.delete(it, null, null) }
        }
    }
}
