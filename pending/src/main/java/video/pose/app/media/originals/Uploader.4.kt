package video.pose.app.media.originals

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.app.media.AttentionOriginalRow
import video.pose.core.cloud.OriginalUploadOutcome

internal class Uploader(
    private val rows: UploadRows,
    private val access: UploadAccess,
    private val revalidateRefreshPause: OriginalRefresh,
    private val now: () -> Long,
    private val backoffMin: Long,
    private val backoffMax: Long,
    private val upload: suspend (assetId: String) -> OriginalUploadOutcome,
) {

    private var asides: MutableMap<String, Aside> = HashMap()

    private val backoff = Backoff(backoffMin, backoffMax)

    // Publish only after the pause lands so readers never see an unpaused+start edge.
    private suspend fun refreshOnce() {
        val pause = revalidateRefreshPause.next()
        // A null pause clears the stored one rather than leaving a stale pause in place.
        if (pause != null) rows.saveRevalidatePause(pause)
        else rows.clearRevalidatePause()
    }

    // A Blocked access owes another probe only when revalidation was asked for.
    private fun probingOwed(access: UploadAccess, revalidate: Boolean): Boolean =
        access is UploadAccess.Blocked && revalidate

    // Walk every attention row page by page and return the ids of the rows that pass [only]
    // (all of them by default).
    private suspend fun attentionNow(only: (AttentionOriginalRow) -> Boolean = { true }): ArrayDeque<String> {
        val ids = ArrayDeque<String>()
        var after = 0L
        while (true) {
            val page = rows.attention(after, 256)
            if (page.isEmpty()) break
            page.filter { only(it) }.mapTo(ids) { it.assetId }
            // The cursor moves past the whole page, including rows [only] rejected, so a page with
            // no matches still advances the walk.
            after = page.last().captureOrdinal
        }
        return ids
    }

    // Any exception from the upload is reported as a bounded RetryLater. A cancellation is
    // rethrown when the coroutine is no longer active; otherwise it is reported the same way.
    suspend fun attempt(assetId: String): OriginalUploadOutcome = try {
        upload(assetId)
    } catch (e: CancellationException) {
        coroutineContext.ensureActive()
        OriginalUploadOutcome.RetryLater("error:${e.javaClass.simpleName}")
    } catch (throwable: Exception) {
        OriginalUploadOutcome.RetryLater("error:${throwable.javaClass.simpleName}")
    }

    // Verified, SourceFailed and RemoteConflict are final outcomes.
    private fun conclusive(outcome: OriginalUploadOutcome) =
        outcome is OriginalUploadOutcome.Verified ||
            outcome is OriginalUploadOutcome.SourceFailed ||
            outcome is OriginalUploadOutcome.RemoteConflict

    /**
     * A RetryLater keeps its own reason; every other outcome is named by its class.
     */
    private fun reason(outcome: OriginalUploadOutcome): String =
        (outcome as? OriginalUploadOutcome.RetryLater)?.reason ?: outcome.javaClass.simpleName

    // Keep only the letters, digits, '_' and ':' a reason code is made of and bound the length.
    private fun plain(reason: String): String =
        reason.filter { it.isLetterOrDigit() || it == '_' || it == ':' }.take(48)

    private class Aside(
        var pauseMs: Long,
        var untilMs: Long,
        var triedAtMs: Long,
        var tries: Int,
        var reason: String,
    )

    private class Backoff(private val firstMs: Long, private val maxMs: Long) {
        private var lastMs = 0L

        fun next(): Long {
            // Doubles from the first delay and holds at the cap; with firstMs 1000 and maxMs 8000,
            // calls give 1000, 2000, 4000, 8000, 8000.
            lastMs = if (lastMs == 0L) firstMs else minOf(lastMs * 2, maxMs)
            return lastMs
        }

        // Reads without advancing, so before any next() it reports firstMs.
        fun current(): Long = if (lastMs == 0L) firstMs else lastMs

        fun reset() {
            // Zero means "not started", so the next call to next() starts again at firstMs.
            lastMs = 0
        }
    }

    internal class Phase(
        val name: String,
        val reason: String? = null,
        val settled: Boolean = false,
    )

    internal enum class Recheck { NONE, START, PERIODIC, ASKED }

    companion object
}
