/*
 * Accumulates the squared mono amplitude of interleaved 16-bit PCM into time bins, starting at 100
 * ms per bin, then reduces them to per-bar RMS. add places each frame in a bin by its timestamp.
 * When an index would reach 4096, compact merges neighbouring bins and doubles the bin width, so
 * the bin count stays below 4096 however long the audio is. buckets divides a duration into bars
 * and takes sqrt(sum/count) over the bins each bar covers.
 */
package video.pose.app.album.imports

import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/** 由 PCM 在 [binUs] 格里累 Σ(sample²)。 */
class WaveformMeter {

    companion object {
        const val BIN_US = 100_000L         // 每格 100ms。
        private const val MAX_BINS = 4096   //超出则倍增 binUs 折叠。
    }

    /**
     * The arrays start at 1024 slots and are enlarged only by grow. bins is one past the highest
     * index written.
     */
    private var sums = DoubleArray(1024)
    private var counts = LongArray(1024)
    private var bins = 0
    private var binUs = BIN_US

    /** 多声道混音为单声。 */
    fun add(samples: ShortArray, frames: Int, channels: Int, sampleRate: Int, firstFrame: Long) {
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channels) sum += samples[f * channels + c]
            // Channels are averaged and scaled by 32768, so the value lies in [-1, 1).
            val value = sum.toDouble() / channels / 32768.0
            // For example, frame 44100 at 44100 Hz is 1_000_000 µs, which lands in bin 10 at 100
            // ms bins.
            val tUs = (firstFrame + f) * 1_000_000L / sampleRate
            // Each compact halves every index, so a large jump in timestamp can take several
            // rounds.
            while (tUs / binUs >= MAX_BINS) compact()
            val idx = (tUs / binUs).toInt()
            grow(idx)
            sums[idx] += value * value
            counts[idx]++
        }
    }

    private fun grow(idx: Int) {
        if (idx >= sums.size) {
            val n = maxOf(idx + 1, sums.size * 2)
            sums = sums.copyOf(n)
            counts = counts.copyOf(n)
        }
        if (idx >= bins) bins = idx + 1
    }

    private fun compact() {
        // Bin pairs (2i, 2i+1) become bin i. An odd count keeps its last bin alone, so 5 bins
        // become 3.
        val half = (bins + 1) / 2
        for (i in 0 until half) {
            sums[i] = sums[2 * i] + if (2 * i + 1 < bins) sums[2 * i + 1] else 0.0
            counts[i] = counts[2 * i] + if (2 * i + 1 < bins) counts[2 * i + 1] else 0L
        }
        bins = half
        // Clearing the freed tail stops old sums from being added into the wider bins that reuse
        // those slots.
        sums.fill(0.0, bins)
        counts.fill(0L, bins)
        binUs *= 2
    }

    /** [durationUs] 等分为 [bars] 条，每条取所含格的 RMS；无样本之条为 0。 */
    fun buckets(durationUs: Long, bars: Int = WaveformArt.BARS): DoubleArray {
        if (durationUs <= 0) return DoubleArray(bars)
        return DoubleArray(bars) { b ->
            val first = (b * durationUs / bars / binUs).toInt()
            // Subtracting 1 makes the bar's end exclusive. Capping at bins-1 stops at recorded
            // data, so a bar beyond it has first > last, skips the loop and yields 0.
            val last = ((((b + 1) * durationUs / bars - 1).coerceAtLeast(0)) / binUs)
                .coerceAtMost(bins - 1L).toInt()
            var s = 0.0
            var n = 0L
            for (i in first..last) {
                s += sums[i]
                n += counts[i]
            }
            if (n == 0L) 0.0 else sqrt(s / n)
        }
    }
}
