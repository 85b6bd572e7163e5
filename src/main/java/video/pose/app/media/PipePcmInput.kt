/*
 * A daemon pump thread reads the stream into even-length byte chunks on a queue, carrying an odd
 * trailing byte into the next chunk so 16-bit samples are never split. read hands out queued
 * bytes. If nothing arrives within GAP_MS, it writes zeros sized to the wall time since the last
 * delivered audio, with deliveredUntilNs tracking that position at 48 kHz. stop closes the source
 * once, which ends the pump, then calls onClose.
 */
package video.pose.app.media

import android.media.AudioRecord
import android.media.AudioTimestamp
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves 16-bit PCM read from a pipe stream as a [PcmInput], filling gaps with silence.
 */
class PipePcmInput(
    private val source: InputStream,
    private val onClose: () -> Unit = {},
    private val nanoTime: () -> Long = System::nanoTime,
) : PcmInput {
    private val queue = LinkedBlockingQueue<ByteArray>()
    private val closed = AtomicBoolean(false)
    private var current: ByteArray? = null
    private var currentOffset = 0
    @Volatile private var started = false
    private var deliveredUntilNs = 0L
    // The pump starts in the constructor, so bytes read before startRecording are queued and then
    // dropped by its clear.
    private val pump = Thread({
        try {
            val buf = ByteArray(BLOCK_SAMPLES * 2)
            var carry = -1
            while (!closed.get()) {
                val n = source.read(buf)
                if (n < 0) break
                if (n == 0) continue
                // Example: a carried byte plus 5 new bytes queues 6 bytes; a carried byte plus 4
                // new bytes makes 5, queues 4 and carries the last.
                val data = if (carry >= 0) ByteArray(n + 1).also { joined ->
                    joined[0] = carry.toByte(); System.arraycopy(buf, 0, joined, 1, n)
                } else buf.copyOf(n)
                carry = -1
                if (data.size % 2 == 1) {
                    carry = data[data.size - 1].toInt() and 0xff
                    if (data.size > 1) queue.put(data.copyOf(data.size - 1))
                } else {
                    queue.put(data)
                }
            }
        } catch (_: IOException) {
            // Closed/destroyed pipe is the normal lifecycle edge.
        }
    }, "pose-call-mic-pipe").apply { isDaemon = true; start() }

    // 3 and 1 are AudioRecord's RECORDSTATE_RECORDING and RECORDSTATE_STOPPED values.
    override val recordingState: Int get() = if (started && !closed.get()) 3 else 1

    override fun startRecording() {
        queue.clear()
        current = null
        currentOffset = 0
        deliveredUntilNs = nanoTime()
        started = true
    }

    override fun read(bytes: ByteArray, offset: Int, size: Int, mode: Int): Int {
        if (closed.get() || size < 2) return 0
        // Clearing the low bit keeps reads to whole samples, e.g. size 7 reads at most 6 bytes.
        val wanted = size and 1.inv()
        val block = current ?: run {
            val next = try {
                queue.poll(GAP_MS, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                null
            }
            if (closed.get()) return 0
            if (next == null) return silence(bytes, offset, wanted)
            current = next; currentOffset = 0; next
        }
        val count = minOf(wanted, block.size - currentOffset)
        System.arraycopy(block, currentOffset, bytes, offset, count)
        currentOffset += count
        if (currentOffset == block.size) current = null
        // Example: 960 samples advance the clock by 20 ms. The clock is never allowed to lag more
        // than 40 ms behind now, which caps the next silence fill.
        deliveredUntilNs = maxOf(
            deliveredUntilNs + count / 2 * 1_000_000_000L / RATE,
            nanoTime() - GAP_MS * 1_000_000L,
        )
        return count
    }

    private fun silence(bytes: ByteArray, offset: Int, wanted: Int): Int {
        val elapsed = nanoTime() - deliveredUntilNs
        // Silence is at least 960 samples; e.g. 100 ms elapsed gives 4800 samples, still limited
        // by the caller's buffer.
        val samples = (elapsed * RATE / 1_000_000_000L).coerceAtLeast(BLOCK_SAMPLES.toLong())
        val count = minOf(wanted.toLong(), samples * 2).toInt() and 1.inv()
        bytes.fill(0, offset, offset + count)
        deliveredUntilNs += count / 2 * 1_000_000_000L / RATE
        return count
    }

    /** A pipe has no hardware position, so timestamps are unavailable. */
    override fun getTimestamp(timestamp: AudioTimestamp, timebase: Int): Int =
        AudioRecord.ERROR_INVALID_OPERATION

    override fun stop() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { source.close() }
        queue.clear()
        runCatching { onClose() }
    }

    override fun release() = stop()

    private companion object {
        const val RATE = 48_000
        const val BLOCK_SAMPLES = 960
        const val GAP_MS = 40L
    }
}
