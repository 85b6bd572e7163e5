package video.pose.app.album

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Copy-path throughput/concurrency signal: emits one structured line per
 * throttle window while the copy runs plus a final `phase=ended` line.
 * `verifyMs` is kept in an AtomicLong; the other counters are plain fields.
 */
internal class CopyRateLine(
    private val kind: String,
    private val run: String,
    private val elapsedMs: () -> Long,
    private val line: (String) -> Unit,
    private val everyMs: Long = 5_000L,
) {

    /**
     * Read once at construction, so ms counts from creation, not from the first window.
     */
    private val started = elapsedMs()

    private var lastLine = started

    private var bytes = 0L

    private var writeMs = 0L

    private var windows = 0

    private var reads = 0

    private var most = 0

    private val verifyMs = AtomicLong()

    /** Adds verification time; negative values count as zero. */
    fun read(verify: Long) {
        verifyMs.addAndGet(verify.coerceAtLeast(0))
    }

    /** Records a window; emits a running line at most once per [everyMs]. */
    fun window(count: Int, bytesKept: Long, write: Long) {
        windows += 1
        reads += count
        most = maxOf(most, count)
        bytes += bytesKept
        writeMs += write.coerceAtLeast(0)
        val now = elapsedMs()
        // lastLine starts at started, so no running line comes before everyMs has passed. With
        // 5000, windows at 3000 and 6000 ms emit only at 6000.
        if (now - lastLine >= everyMs) {
            lastLine = now
            emit("running")
        }
    }

    fun end() = emit("ended")

    // Failures of the line sink are swallowed.
    private fun emit(phase: String) {
        // Floored at 1 ms so the rate never divides by zero. For example, 10,485,760 bytes over
        // 2000 ms gives MBps=5.00.
        val elapsed = (elapsedMs() - started).coerceAtLeast(1)
        val mbps = bytes * 1000.0 / elapsed / 1_048_576
        // Average reads per window, or 0 before any window.
        val inflight = if (windows == 0) 0.0 else reads.toDouble() / windows
        runCatching {
            line(
                "event=copy_rate kind=$kind run=$run phase=$phase bytes=$bytes ms=$elapsed " +
                    "MBps=${"%.2f".format(Locale.ROOT, mbps)} " +
                    "inflight=${"%.1f".format(Locale.ROOT, inflight)}/$most " +
                    "verifyMs=${verifyMs.get()} fsyncMs=$writeMs",
            )
        }
    }
}
