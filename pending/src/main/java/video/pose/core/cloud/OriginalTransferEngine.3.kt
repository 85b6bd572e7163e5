package video.pose.core.cloud

import java.util.concurrent.CancellationException

class OriginalTransferEngine(
    private val trace: ((OriginalUploadTrace) -> Unit)?,
    private val monotonicMs: () -> Long,
    private val resident: ByteBudget
) {

    private companion object

    private suspend fun attempt(assetId: String): OriginalUploadOutcome {
        // Set once the backend responds, so a later failure reports as backend-answered.
        var answered = false
        var held = 0L
        // Steps exist only with an observer, so timed skips clock reads when nobody listens.
        val steps: Steps? = if (trace != null) Steps() else null
        val outcome = try {
            execute(assetId, steps, onAnswered = { answered = true }) { resident.take(it); held = it }
        } catch (e: CancellationException) {
            // Cancellation must propagate; the Exception branch below would otherwise turn it into
            // a RetryLater.
            throw e
        } catch (e: OriginalsAuthException) {
            OriginalUploadOutcome.Blocked("backend_auth")
        } catch (e: OriginalsBackendException) {
            // Only rejected errors are final; others retry.
            if (e.rejected) rejected(assetId, e.code) else OriginalUploadOutcome.RetryLater("error:${e::class.simpleName}")
        } catch (e: Exception) {
            OriginalUploadOutcome.RetryLater("error:${e::class.simpleName}")
        } finally {
            // held is set only after take returns, so a failed take gives nothing back and a
            // successful one is always returned, whatever the outcome.
            if (held > 0) resident.giveBack(held)
        }
        steps?.descriptor?.let { d ->
            val stop = (outcome as? OriginalUploadOutcome.RetryLater)?.reason?.substringBefore(':')
                ?: outcome::class.simpleName ?: ""
            // Timing is diagnostic only: never let observer trouble corrupt the outcome
            // derived from real work above.
            runCatching { trace?.invoke(OriginalUploadTrace(
                trackKind = d.trackKind, partSequence = d.partSequence, sizeBytes = d.sizeBytes,
                outcome = stop,
                candidates = steps.ms[0], hlsProbe = steps.ms[1],
                hlsDownload = steps.ms[2], integrity = steps.ms[3],
                transcode = steps.ms[4], upload = steps.ms[5],
                commit = steps.ms[6],
                totalMs = monotonicMs() - steps.startedMs,
                assetsInFlight = activeAssets(),
                cpuSlotWaitMs = steps.ms[7], uploadSendMs = steps.ms[8],
                uploadBackoffMs = steps.ms[9], uploadCommitMs = steps.ms[10],
                residentPeakBytes = resident.peakInUse
            )) }
        }
        // A retry after the backend already answered is reported as answered by the backend.
        return if (outcome is OriginalUploadOutcome.RetryLater && answered) outcome.answeredByBackend() else outcome
    }

    /**
     * Runs [block]; with a live observer also adds its wall time to slot [step] — accumulated,
     * so revisited work sums instead of overwriting.
     */
    private inline fun <T> Steps?.timed(step: Int, block: () -> T): T {
        if (this == null) return block()
        val t = monotonicMs()
        try {
            return block()
        } finally {
            // A negative slot counts as zero before this run's time is added.
            ms[step] = ms[step].coerceAtLeast(0L) + (monotonicMs() - t)
        }
    }
}
