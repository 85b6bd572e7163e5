/*
 * Builds a batch of clip angle reads in three stages that callers run in order: capture turns
 * clips into read requests, prepare turns each request into an offer, and admit keeps only offers
 * that are still current and whose handoff commits. OWN_LOCAL_BATCH_MAX caps clips, angle reads
 * and total offer items. Each stage carries a skipped count forward, so the final result accounts
 * for everything left out. Prepare closes offers it drops, and closes all kept offers when
 * cancelled.
 */
package video.pose.app.ui.album

import java.util.concurrent.CancellationException
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadRequest
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip

const val OWN_LOCAL_BATCH_MAX = 32

fun captureOwnLocalBatch(
    source: AlbumClips,
    clips: List<Clip>,
): ClipOwnLocalCapture {
    val requests = mutableListOf<AlbumReadRequest>()
    var skipped = 0
    var attempts = 0
    // Clips past the cap are never visited here; they are counted as skipped after the loop.
    clips.take(OWN_LOCAL_BATCH_MAX).forEach { clip ->
        // Angles beyond the remaining cap are counted as skipped without being read.
        val remaining = OWN_LOCAL_BATCH_MAX - attempts
        val selectedCameras = clip.angles.take(remaining)
        skipped += clip.angles.size - selectedCameras.size
        selectedCameras.forEach { angle ->
            attempts += 1
            val request = source.captureOwnLocalRead(clip, angle.cameraId)
            // A null read still used up an attempt, so it shrinks the room left for later angles.
            if (request == null) skipped += 1 else requests += request
        }
    }
    // For example, 40 clips add 8 skipped, while 10 clips add 0 because of the clamp.
    skipped += (clips.size - OWN_LOCAL_BATCH_MAX).coerceAtLeast(0)
    return ClipOwnLocalCapture(requests, skipped)
}

suspend fun prepareOwnLocalBatch(
    requests: List<AlbumReadRequest>,
    captureSkipped: Int,
    prepare: suspend (AlbumReadRequest, Int) -> AlbumShareResult,
): ClipOwnLocalBatch {
    val prepared = mutableListOf<ClipOwnLocalPrepared>()
    var skipped = captureSkipped
    var items = 0
    try {
        requests.forEachIndexed { index, requestId ->
            val remaining = OWN_LOCAL_BATCH_MAX - items
            if (remaining <= 0) {
                skipped += requests.size - index
                return ClipOwnLocalBatch(prepared, skipped)
            }
            // Cancellation is rethrown so the outer handler can close prepared offers; any other
            // failure becomes Unavailable and counts as one skip.
            val result = try {
                prepare(requestId, remaining)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                AlbumShareResult.Unavailable
            }
            val offer = (result as? AlbumShareResult.Ready)?.offer
            if (offer == null) {
                skipped += 1
            } else if (offer.items.isEmpty()) {
                offer.close()
                skipped += 1
            } else if (offer.items.size > remaining) {
                // An offer larger than the remaining room ends the batch; this and
                // every later request count as skipped.
                offer.close()
                // With 5 requests and a too-large offer at index 2, this adds 3 skips; offers
                // already prepared are still returned.
                skipped += requests.size - index
                return ClipOwnLocalBatch(prepared, skipped)
            } else {
                prepared += ClipOwnLocalPrepared(offer, offer.items)
                items += offer.items.size
            }
        }
    } catch (expected: CancellationException) {
        // Close failures are ignored so every offer gets a close attempt before cancellation
        // propagates.
        prepared.forEach { runCatching { it.offer.close() } }
        throw expected
    }
    return ClipOwnLocalBatch(prepared, skipped)
}

fun admitOwnLocalBatch(
    batch: ClipOwnLocalBatch,
    commit: (validate: () -> Boolean) -> Boolean = { validate -> validate() },
): ClipOwnLocalAdmission {
    val admitted = mutableListOf<ClipOwnLocalPrepared>()
    val skipped = mutableListOf<ClipOwnLocalPrepared>()
    var items = 0
    batch.prepared.forEach { prepared ->
        if (items + prepared.items.size > OWN_LOCAL_BATCH_MAX) {
            skipped += prepared
            return@forEach
        }
        when {
            // A stale offer is skipped without calling commit or handoff.
            !prepared.offer.current() -> skipped += prepared
            !commit { prepared.offer.handoff() } -> skipped += prepared
            else -> {
                admitted += prepared
                items += prepared.items.size
            }
        }
    }
    return ClipOwnLocalAdmission(admitted, skipped)
}

/** Selection identity of a clip: its session id and run id joined by "/". */
fun selectionId(clip: Clip): String = "${clip.key.sessionId}/${clip.key.runId}"

/** A saved comparison's selection id, kept apart from the clips' session/run ids. */
fun comparisonSelectionId(id: String): String = "compare:$id"
