package video.pose.app.nearby.lan

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.transfer.ByteStream

/**
 * One [open] per camera that owns the carrier choice between Wi-Fi Aware and LAN.
 *
 * Aware is preferred. An Aware attempt that fails switches that camera to LAN for
 * the rest of the engagement when a LAN attempt can run, and marks Aware as failed
 * for that camera for [awareRetryMs]. Aware being unavailable up front picks LAN
 * straight away.
 *
 * [engaged] with `true` drops the per-camera choices; [release] forwards to the
 * engine of the current choice, or to both when no choice is known.
 */
internal class LanFallbackCarrier(
    private val aware: suspend (String) -> ByteStream,
    private val awareRelease: (String) -> Unit,
    private val lan: suspend (String) -> ByteStream,
    private val lanRelease: (String) -> Unit = {},
    private val awareUnavailable: () -> String? = { null },
    /**
     * How long an Aware open may take before it is treated as failed, like an error:
     * the Aware side is released, the camera flips to LAN and [report] gets the
     * `event=carrier` record. Applied only when a LAN attempt can run. Null = no timeout.
     */
    private val awareBudgetMs: Long? = null,
    /**
     * How long a LAN open may take before it fails with a timeout. Null = no timeout.
     */
    private val lanBudgetMs: Long? = null,
    /** How long a camera whose Aware attempt failed is kept on LAN before Aware is tried again. */
    private val awareRetryMs: Long = AWARE_RETRY_MS,
    /**
     * Whether a LAN attempt can actually run. The Aware timeout budget applies only when it can.
     */
    private val secondCarrierUsable: () -> Boolean = { true },
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val report: (String) -> Unit = {},
) {
    private enum class Choice { AWARE, LAN }

    private val selected = ConcurrentHashMap<String, Choice>()
    private val gates = ConcurrentHashMap<String, Mutex>()
    /** Time until which Aware stays penalised, by camera; cleared by [sighted] and [availability]. */
    private val awareFailedUntil = ConcurrentHashMap<String, Long>()
    @Volatile private var engaged = false

    init {
        require(awareBudgetMs == null || awareBudgetMs > 0L) { "awareBudgetMs must be positive" }
        require(lanBudgetMs == null || lanBudgetMs > 0L) { "lanBudgetMs must be positive" }
        require(awareRetryMs >= 0L) { "awareRetryMs must not be negative" }
    }

    fun engaged(on: Boolean) {
        // Repeated true keeps current choices; false drops choices but keeps penalties.
        if (on) { if (!engaged) begin() } else { engaged = false; selected.clear() }
    }

    suspend fun open(cameraId: String): ByteStream {
        // One mutex per camera serialises choice, attempt and fallback for that camera; different
        // cameras open concurrently.
        val gate = gates.computeIfAbsent(cameraId) { Mutex() }
        gate.withLock {
            if (!engaged) begin()
            if (chosen(cameraId) == Choice.AWARE) {
                try {
                    val stream = awareAttempt(cameraId)
                    report("event=carrier chosen=aware camera=${cameraId.takeLast(6)}")
                    return stream
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    awareFailed(cameraId, e.message ?: e::class.simpleName ?: "aware_failed")
                    // With no usable LAN the Aware error propagates and the choice stays AWARE, so
                    // the next open retries Aware.
                    if (!secondCarrierUsable()) throw e
                    selected[cameraId] = Choice.LAN
                }
            }
            val stream = lanAttempt(cameraId)
            report("event=carrier chosen=lan camera=${cameraId.takeLast(6)}")
            return stream
        }
    }

    /**
     * A stream that opened and then died: an Aware stream counts as an Aware failure
     * and moves the camera to LAN when LAN can run (otherwise the choice is dropped);
     * a LAN stream is reported and its LAN side released.
     */
    fun streamFailed(cameraId: String, reason: String) {
        when (selected[cameraId]) {
            Choice.AWARE -> {
                awareFailed(cameraId, reason)
                // Removing the choice makes the next open decide again in chosen().
                if (secondCarrierUsable()) selected[cameraId] = Choice.LAN else selected.remove(cameraId)
            }
            Choice.LAN -> {
                report("event=carrier stream_failed=lan camera=${cameraId.takeLast(6)} reason=$reason")
                runCatching { lanRelease(cameraId) }
            }
            null -> report("event=carrier stream_failed=none camera=${cameraId.takeLast(6)} reason=$reason")
        }
    }

    fun sighted(cameraId: String) { awareFailedUntil.remove(cameraId) }

    // Only a null reason, meaning Aware is available, clears every penalty.
    fun availability(reason: String?) { if (reason == null) awareFailedUntil.clear() }

    fun release(cameraId: String) {
        when (selected[cameraId]) {
            // Unknown camera: release both.
            null -> {
                awareRelease(cameraId)
                lanRelease(cameraId)
            }
            Choice.AWARE -> awareRelease(cameraId)
            Choice.LAN -> lanRelease(cameraId)
        }
    }

    private fun awareFailed(cameraId: String, reason: String) {
        awareFailedUntil[cameraId] = nowMs() + awareRetryMs
        // A throwing release is ignored so the report and the switch to LAN still happen.
        runCatching { awareRelease(cameraId) }
        report("event=carrier fallback=aware>lan camera=${cameraId.takeLast(6)} reason=$reason")
    }

    private fun chosen(cameraId: String): Choice {
        selected[cameraId]?.let { return it }
        // A camera with no entry compares as Long.MIN_VALUE and is never penalised. A failure at
        // 1_000 with a 60_000 retry keeps it on LAN until 61_000.
        val failed = (awareFailedUntil[cameraId] ?: Long.MIN_VALUE) > nowMs()
        // An unavailable Aware always picks LAN. A penalised Aware is still picked when LAN cannot
        // run, since there is nothing to fall back to.
        val choice = if (awareUnavailable() == null && (!failed || !secondCarrierUsable())) Choice.AWARE else Choice.LAN
        if (choice == Choice.LAN) {
            val reason = if (failed) "aware_failed" else "aware_unavailable:${awareUnavailable()}"
            report("event=carrier chosen=lan camera=${cameraId.takeLast(6)} reason=$reason")
        }
        // The choice sticks until engagement restarts; only selected is cleared, the penalty
        // outlives it.
        selected[cameraId] = choice
        return choice
    }

    private suspend fun awareAttempt(cameraId: String): ByteStream {
        val budget = awareBudgetMs?.takeIf { secondCarrierUsable() }
            ?: return aware(cameraId)
        // ByteStream is non-null, so null here only means the budget ran out. It becomes an
        // IOException and takes the normal Aware-failure path.
        return withTimeoutOrNull(budget) { aware(cameraId) }
            ?: throw IOException("Wi-Fi Aware attempt timed out after ${budget}ms")
    }

    private suspend fun lanAttempt(cameraId: String): ByteStream {
        val budget = lanBudgetMs ?: return lan(cameraId)
        return withTimeoutOrNull(budget) { lan(cameraId) }
            ?: throw IOException("LAN attempt timed out after ${budget}ms")
    }

    private fun begin() { engaged = true; selected.clear() }

    companion object {
        const val LAN_STAGE_MS = 16_000L
        const val AWARE_STAGE_MS = 9_000L
        const val AWARE_RETRY_MS = 60_000L
    }
}
