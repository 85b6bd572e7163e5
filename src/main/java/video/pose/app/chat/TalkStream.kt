/*
 * Buffers pushed 16-bit PCM chunks and hands them out in fixed-size frames through pull, acting as
 * a jitter buffer. Playback starts once the queue reaches the target fill or the stream is
 * flushed. When the queue runs short, the queued tail is faded out and a pitch period from recent
 * output is repeated with decaying gain for up to 60 ms, then silence, until the queue refills to
 * the target. In adaptive mode each underrun raises the target by 150 ms, up to 900 ms, and each 5
 * seconds of clean output lowers it 50 ms toward the base. push, pull, flush and inheritTarget are
 * synchronized.
 */
package video.pose.app.chat

import kotlin.collections.ArrayDeque

class TalkStream(
    targetMs: Int = 300,
    frameMs: Int = 10,
    private val sampleRate: Int = 48_000,
    private val maxBufferedMs: Int = 2_000,
) {
    /**
     * A targetMs of zero or less disables adaptation, and the start and rebuffer threshold then
     * stays at 150 ms.
     */
    private val adaptive = targetMs > 0
    private val baseTargetMs = targetMs
    var jitterTargetMs: Int = targetMs
        private set
    /**
     * At 48 kHz, a 300 ms target gives 300 * 48000 / 1000 = 14400 samples.
     */
    private val targetSamples get() = (if (adaptive) jitterTargetMs else 150) * sampleRate / 1000
    private val maxSamples = maxBufferedMs * sampleRate / 1000
    /**
     * At 48 kHz: 240 fade samples, 2880 concealment samples, and 240000 clean samples before the
     * target steps down.
     */
    private val fadeSamples = sampleRate * 5 / 1000
    private val plcMaxSamples = sampleRate * 60 / 1000
    private val cleanSamplesNeeded = sampleRate * 5_000 / 1000
    /**
     * Queued chunks; offset is the read position in the first one, and buffered counts unread
     * samples across all of them.
     */
    private val chunks = ArrayDeque<ShortArray>()
    /**
     * Ring buffer of the most recent output, from which PitchPeriod takes the period repeated
     * during concealment.
     */
    private val history = ShortArray(HISTORY)
    private val pitchPeriod = PitchPeriod()
    private var historyPos = 0
    private var historyFill = 0
    private var period = ShortArray(0)
    private var plcPos = 0
    private var fadeIn = 0
    private var offset = 0
    @Volatile private var buffered = 0
    private var rebuffering = false
    @Volatile private var flushed = false
    @Volatile private var started = false
    private var cleanSamples = 0L

    // Counters are read without the lock from other threads.
    @Volatile var underruns = 0
        private set
    @Volatile private var plcSamples = 0L
    @Volatile private var silenceSamples = 0L
    @Volatile var discardedSamples = 0L
        private set

    val bufferedSamples: Int get() = buffered
    val plcMs: Long get() = plcSamples * 1_000 / sampleRate
    val silenceMs: Long get() = silenceSamples * 1_000 / sampleRate
    val silencedSamples: Long get() = silenceSamples
    val isFlushed: Boolean get() = flushed
    val drained: Boolean get() = flushed && buffered == 0
    val isStarted: Boolean get() = started

    @Synchronized fun inheritTarget(targetMs: Int) {
        // Clamped between the base target and 900 ms, and ignored when not adaptive.
        if (adaptive) jitterTargetMs = targetMs.coerceIn(baseTargetMs, 900)
    }

    fun summary(): String =
        "underruns=$underruns plc_ms=$plcMs silence_ms=$silenceMs jitter_target_ms=$jitterTargetMs"

    @Synchronized fun push(pcm: ShortArray, count: Int = pcm.size) {
        if (count <= 0) return
        // A full array is stored by reference, so the caller must not reuse it; a partial count is
        // copied.
        val owned = if (count == pcm.size) pcm else pcm.copyOf(count)
        chunks.addLast(owned)
        buffered += owned.size

        // Drop the oldest samples beyond maxSamples.
        while (buffered > maxSamples && chunks.isNotEmpty()) {
            val head = chunks.first()
            val remaining = head.size - offset
            val overflow = buffered - maxSamples
            discardedSamples += overflow.coerceAtMost(remaining).toLong()
            // With maxSamples 96000, buffered 96480 and 1000 unread samples in the head give an
            // overflow of 480, so offset moves by 480 and the head stays.
            if (overflow >= remaining) {
                chunks.removeFirst()
                buffered -= remaining
                offset = 0
            } else {
                offset += overflow
                buffered -= overflow
                if (chunks.size == 1) {
                    // A sole remaining chunk is compacted so that its offset returns to zero.
                    chunks[0] = head.copyOfRange(offset, head.size)
                    offset = 0
                }
            }
        }
    }

    @Synchronized fun flush() {
        flushed = true
    }

    /** Fills out with queued PCM, loss concealment or silence. */
    @Synchronized fun pull(out: ShortArray): Int {
        // Before start, output is silence and no counter changes; flush starts playback even below
        // the target.
        if (!started && (flushed || buffered >= targetSamples)) started = true
        if (!started) { out.fill(0); return 0 }

        // After an underrun, keep concealing until the buffer refills to the target.
        if (rebuffering) {
            // After a flush, any queued data ends rebuffering; without one, the full target must
            // be back. fadeIn then ramps up the resumed audio.
            if (buffered <= 0 || (!flushed && buffered < targetSamples)) return concealOrSilence(out, 0)
            rebuffering = false
            fadeIn = fadeSamples
        }

        var written = 0
        // Unless flushed, hold back fadeSamples so an underrun can fade out the tail.
        val allowed = when {
            flushed -> out.size
            else -> (buffered - fadeSamples).let { if (it >= out.size) out.size else (buffered.coerceAtMost(out.size) - fadeSamples).coerceAtLeast(0) }
        }
        while (written < allowed) {
            val chunk = chunks.firstOrNull() ?: break
            val count = (chunk.size - offset).coerceAtMost(allowed - written)
            if (count <= 0) break
            chunk.copyInto(out, written, offset, offset + count)
            offset += count
            buffered -= count
            written += count
            if (offset == chunk.size) {
                chunks.removeFirst()
                offset = 0
            }
        }
        applyFadeIn(out, written)
        if (written < out.size) {
            // A flushed stream pads with zeros and never counts an underrun.
            if (flushed) {
                remember(out, 0, written)
                out.fill(0, written, out.size)
                return written
            }
            remember(out, 0, written)
            // The period is measured before the faded tail enters history, so it comes from audio
            // at full level.
            val gapPeriod = pitchPeriod.of(history, historyPos, historyFill)
            val reserved = fadeReservedTail(out, written)
            remember(out, written, written + reserved)
            beginUnderrun(gapPeriod)
            // The return counts real, faded and concealed samples; only the zero fill after them
            // is left out.
            return concealOrSilence(out, written + reserved)
        }
        // After a long enough clean stretch, step the jitter target back toward the base.
        remember(out, 0, written)
        cleanSamples += written
        // Only completely filled frames count as clean; for example, a 600 ms target drops to 550
        // ms after 5 s of them.
        if (cleanSamples >= cleanSamplesNeeded) {
            cleanSamples = 0
            if (jitterTargetMs > baseTargetMs) jitterTargetMs = maxOf(baseTargetMs, jitterTargetMs - 50)
        }
        return written
    }

    /**
     * Continues one linear ramp across calls: with 240 fade samples, the gain goes 1/240, 2/240
     * and so on until fadeIn reaches zero.
     */
    private fun applyFadeIn(out: ShortArray, count: Int) {
        if (fadeIn <= 0) return
        val n = count.coerceAtMost(fadeIn)
        for (i in 0 until n) {
            val gain = (fadeSamples - fadeIn + i + 1).toFloat() / fadeSamples
            out[i] = (out[i] * gain).toInt().toShort()
        }
        fadeIn -= n
    }

    /**
     * historyFill saturates at HISTORY so that PitchPeriod knows how much of the ring is valid.
     */
    private fun remember(out: ShortArray, from: Int, to: Int) {
        for (i in from until to) {
            history[historyPos] = out[i]
            historyPos = (historyPos + 1) % HISTORY
        }
        historyFill = (historyFill + to - from).coerceAtMost(HISTORY)
    }

    /**
     * Consumes up to the rest of the frame from the queue and ramps it linearly down, so the last
     * of n samples is scaled by 0.
     */
    private fun fadeReservedTail(out: ShortArray, from: Int): Int {
        val n = (out.size - from).coerceAtMost(buffered)
        for (i in 0 until n) {
            val chunk = chunks.firstOrNull() ?: break
            val sample = chunk[offset]
            out[from + i] = sample
            offset++
            buffered--
            if (offset == chunk.size) { chunks.removeFirst(); offset = 0 }
            out[from + i] = (out[from + i] * ((n - 1 - i).toFloat() / n)).toInt().toShort()
        }
        return n
    }

    /**
     * Also arms fadeIn, so concealment and later the resumed audio both start at low gain.
     */
    private fun beginUnderrun(gapPeriod: ShortArray) {
        underruns++
        rebuffering = true
        cleanSamples = 0
        if (adaptive) jitterTargetMs = (jitterTargetMs + 150).coerceAtMost(900)
        period = gapPeriod
        plcPos = 0
        fadeIn = fadeSamples
    }

    /**
     * plcPos persists across calls, so the 60 ms concealment limit covers the whole gap, not one
     * frame; an empty period goes straight to silence.
     */
    private fun concealOrSilence(out: ShortArray, from: Int): Int {
        var i = from
        while (i < out.size && plcPos < plcMaxSamples && period.isNotEmpty()) {
            val gain = 1f - plcPos.toFloat() / plcMaxSamples
            val faded = fadeIn > 0
            val value = period[plcPos % period.size] * gain * if (faded)
                (fadeSamples - fadeIn + 1).toFloat() / fadeSamples else 1f
            if (faded) fadeIn--
            out[i++] = value.toInt().toShort()
            plcPos++
        }
        plcSamples += i - from
        if (i < out.size) {
            out.fill(0, i, out.size)
            silenceSamples += out.size - i
        }
        return i
    }

    private companion object {
        /**
         * At 48 kHz this holds 32 ms of output.
         */
        const val HISTORY = 1_536
    }
}
