package video.pose.app.media

import android.util.Log
import kotlin.math.roundToInt

/**
 * Gated denoiser for 48 kHz PCM. Frames the gate wants denoised go through [DenoiseFrames] and
 * are crossfaded with the delayed dry signal; any engine failure falls back to dry output until
 * [reset].
 */
class VoiceDenoiser(
    private val gate: DenoiseGate = WindDetector(),
    private val nanoTime: () -> Long = System::nanoTime,
    private val open: () -> DenoiseFrames?,
) {

    private val input = FloatArray(FRAME)
    private var filled = 0

    private val wet = FloatArray(FRAME)
    private val warm = FloatArray(FRAME)

    /** Dry samples not yet emitted, four frames deep. */
    private val dry = ShortArray(DRY_CAPACITY)
    private var dryHead = 0
    private var dryCount = 0

    /** The last eleven input frames, used to warm up a new session. */
    private val history = FloatArray(FRAME * (WARMUP_FRAMES + 1))
    /**
     * Index of the next input frame. It picks the slots in history and targets.
     */
    private var fed = 0L
    /**
     * Gate target per input frame. Output lags two frames behind input, so the ring has to
     * outlast that lag.
     */
    private val targets = BooleanArray(TARGET_RING)
    private var opened = false
    private var bypass = false
    /** Set by [finish] and [close]; [reset] re-arms the denoiser. */
    private var ended = false

    private var engine: DenoiseFrames? = null
    private var session = false
    private var sessionFrom = 0L
    private var hangover = 0
    private var lateRun = 0

    private var alpha = 0f
    private var started = false
    /** Last sample thrown at the encoder; a bypass tail has to start from it, not from zero. */
    private var lastOut = 0f
    /** Samples left of the ramp from [fadeFrom] to the dry signal after a fallback. */
    private var bypassFade = 0
    private var fadeFrom = 0f

    internal var report: (String) -> Unit = { line ->
        runCatching { Log.i(REPORT_TAG, line) }
        Unit
    }

    /** True once output is plain dry input. */
    val bypassed: Boolean get() = bypass || ended

    /** Dry samples held back and not yet emitted. */
    val pending: Int get() = dryCount

    fun process(pcm: ShortArray, count: Int = pcm.size, emit: (ShortArray) -> Unit) {
        require(count in 0..pcm.size) { "count $count outside 0..${pcm.size}" }
        if (count == 0) return

        if (bypassed) {
            emitBypass(pcm, count, emit)
            return
        }

        // Output never exceeds the held-back dry samples plus this buffer, which is the most a
        // fallback can write.
        val out = Output(dryCount + count)
        var cursor = 0
        while (cursor < count) {
            val sample = pcm[cursor++]
            // Every sample enters the dry ring before its frame runs, so total output length
            // always matches input length.
            pushDry(sample)
            input[filled++] = sample.toFloat()
            if (filled == FRAME && !processFrame(out)) {
                // Fell back to dry; the rest of this buffer passes through unchanged.
                for (rest in cursor until count) put(out, pcm[rest].toFloat())
                break
            }
        }
        out.emitTo(emit)
    }

    /** Flush the trailing partial frame so the last words are not lost. */
    fun finish(emit: (ShortArray) -> Unit) {
        if (ended) return
        val out = Output(dryCount)
        if (!bypass && opened) {
            var guard = 0
            // Zero-padded frames push no dry samples, so each pass drains up to one frame of
            // backlog. The guard bounds the loop, and writeDry flushes whatever is left.
            while (dryCount > 0 && guard++ < 64) {
                java.util.Arrays.fill(input, filled, FRAME, 0f)
                filled = FRAME
                if (!processFrame(out)) {
                    break
                }
            }
        }
        if (!bypass) writeDry(out)
        bypassFade = 0
        ended = true
        release()
        out.emitTo(emit)
    }

    fun reset() {
        release()
        gate.reset()
        opened = false
        bypass = false
        ended = false
        filled = 0
        dryHead = 0
        dryCount = 0
        fed = 0
        hangover = 0
        session = false
        sessionFrom = 0
        java.util.Arrays.fill(targets, false)
        alpha = 0f
        started = false
        lastOut = 0f
        bypassFade = 0
        lateRun = 0
    }

    fun close() {
        bypassFade = 0
        ended = true
        release()
    }

    private fun release() {
        val closing = engine
        // Cleared before closing, so a throwing close still leaves no engine behind.
        engine = null
        session = false
        if (closing != null) {
            runCatching { closing.close() }
        }
    }

    /** Runs one frame. Returns false once the denoiser has fallen back to dry. */
    private fun processFrame(out: Output): Boolean {
        filled = 0
        val index = fed
        val rms = gate.update(input)
        // Each gated-on frame refills 30 frames (300 ms) of hangover, so short pauses keep the
        // session running.
        if (rms) hangover = HANGOVER_FRAMES else if (hangover > 0) hangover--
        val wanted = rms || hangover > 0

        if (wanted && !opened) {
            // The engine is opened lazily, on the first frame the gate wants denoised.
            opened = true
            engine = runCatching { open() }.getOrNull()
            if (engine == null) {
                fallBack(out)
                return false
            }
        }

        // A frame counts as wanted while the gate is on or enough hangover is left.
        targets[(index % targets.size).toInt()] = rms || hangover > FADE_MARGIN

        var wetReady = false
        if (wanted) {
            if (!session && !startSession(index)) {
                fallBack(out)
                return false
            }
            val started = nanoTime()
            // A false result and a thrown exception both count as engine failure.
            val ok = runCatching { engine!!.process(input, wet) }.getOrDefault(false)
            if (!ok) {
                fallBack(out)
                return false
            }
            // Only consecutive slow frames count. One frame under 5 ms clears the run, and 20 in a
            // row over it fall back to dry.
            lateRun = if (nanoTime() - started > SLOW_FRAME_NANOS) lateRun + 1 else 0
            if (lateRun >= SLOW_FRAME_LIMIT) {
                runCatching { report("event=denoise_bypass reason=late stage=playback") }
                fallBack(out)
                return false
            }
            // Wet is used only after the session has run DELAY/FRAME frames. A session starting at
            // frame 5 mixes wet from frame 7.
            wetReady = index - DELAY / FRAME >= sessionFrom
        } else {
            // Silence ends the session; the next burst warms the engine up again.
            session = false
        }

        // Emits the dry frame from two frames back, using the target recorded when that frame was
        // fed.
        if (index >= DELAY / FRAME) emitFrame(wetReady, targets[((index - DELAY / FRAME) % targets.size).toInt()], out)

        fed = index + 1
        // Stored only after any warm-up has read the ring, so this slot's older frame, eleven
        // back, is overwritten just now.
        System.arraycopy(input, 0, history, (index % (WARMUP_FRAMES + 1)).toInt() * FRAME, FRAME)
        return true
    }

    /** Starts a session, warming the engine up on the frames already fed, oldest first. */
    private fun startSession(index: Long): Boolean {
        val denoiser = engine ?: return false
        session = true
        sessionFrom = index
        lateRun = 0

        // The ring holds eleven frames, so index-10 through index-1 are all still present. Near
        // the start, fewer frames are warmed.
        val warmFrom = maxOf(0L, index - WARMUP_FRAMES)
        for (warmIndex in warmFrom until index) {
            val offset = (warmIndex % (WARMUP_FRAMES + 1)).toInt() * FRAME
            System.arraycopy(history, offset, warm, 0, FRAME)
            val ok = runCatching { denoiser.process(warm, wet) }.getOrDefault(false)
            if (!ok) {
                session = false
                return false
            }
        }
        return true
    }

    private fun emitFrame(wetReady: Boolean, opened: Boolean, out: Output) {
        val available = minOf(FRAME, dryCount)
        val target = if (wetReady && opened) 1f else 0f
        repeat(available) { slot ->
            val sample = popDry().toFloat()
            alpha = when {
                // The first emitted sample takes the target directly instead of ramping from zero.
                !started -> { started = true; target }
                // MIX_STEP is 1/2400, so a full swing between 0 and 1 takes 2400 samples, or five
                // frames.
                alpha < target -> minOf(target, alpha + MIX_STEP)
                else -> maxOf(target, alpha - MIX_STEP)
            }
            val mixed = if (alpha <= 0f) {
                sample
            } else {
                // Without wet, this term reduces the mix exactly to the dry sample for any alpha.
                val wetSample = if (wetReady) wet[slot] else sample * (1f - DRY_GAIN)
                sample * (1f - alpha + alpha * DRY_GAIN) + alpha * wetSample
            }
            put(out, mixed)
        }
    }

    private fun put(out: Output, value: Float) {
        var shaped = value
        if (bypassFade > 0) {
            // Linear ramp over 480 samples, from the last emitted value toward the incoming one.
            val weight = bypassFade.toFloat() / BYPASS_FADE_SAMPLES
            shaped = fadeFrom * weight + value * (1f - weight)
            bypassFade--
        }
        // Rounded and clamped to the 16-bit range, so loud mixes saturate instead of wrapping.
        val clipped = shaped.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        lastOut = clipped.toFloat()
        out.put(clipped.toShort())
    }

    private fun emitBypass(pcm: ShortArray, count: Int, emit: (ShortArray) -> Unit) {
        if (bypassFade <= 0) {
            // Copied, so the caller's own buffer is never handed back to it.
            emit(pcm.copyOf(count))
            return
        }
        val out = Output(count)
        for (slot in 0 until count) put(out, pcm[slot].toFloat())
        out.emitTo(emit)
    }

    /** Switches to dry output until [reset]. */
    private fun fallBack(out: Output) {
        bypass = true
        // With alpha at zero the output was already dry, so no fade is needed.
        if (alpha > 0f) {
            bypassFade = BYPASS_FADE_SAMPLES
            fadeFrom = lastOut
        }
        release()
        // Emit the whole dry backlog so no captured sample is lost.
        writeDry(out)
    }

    private fun pushDry(sample: Short) {
        // Steady state holds two delayed frames plus one partial frame, which stays under four
        // frames.
        check(dryCount < DRY_CAPACITY) { "denoiser overflow" }
        dry[(dryHead + dryCount) % DRY_CAPACITY] = sample
        dryCount++
    }

    private fun popDry(): Short {
        val sample = dry[dryHead]
        dryHead = (dryHead + 1) % DRY_CAPACITY
        dryCount--
        return sample
    }

    private fun writeDry(out: Output) {
        while (dryCount > 0) put(out, popDry().toFloat())
        filled = 0
    }

    /** Samples produced by one call, handed to the caller in one piece. */
    private class Output(capacity: Int) {
        private val samples = ShortArray(capacity)
        private var size = 0

        fun put(sample: Short) {
            samples[size++] = sample
        }

        fun emitTo(emit: (ShortArray) -> Unit) {
            // A full buffer is handed over as is, without copying.
            if (size > 0) emit(if (size == samples.size) samples else samples.copyOf(size))
        }
    }

    companion object {
        const val SAMPLE_RATE = 48_000
        const val FRAME = 480
        private const val DRY_CAPACITY = FRAME * 4
        private const val TARGET_RING = 8

        /** Two 10 ms frames. */
        const val DELAY = FRAME * 2
        const val CROSSFADE_MS = 50
        const val FADE_FRAMES = CROSSFADE_MS / 10
        /** Hangover frames above which a frame still counts as wanted. */
        private const val FADE_MARGIN = 7
        const val WARMUP_FRAMES = 10
        const val HANGOVER_MS = 300
        const val HANGOVER_FRAMES = HANGOVER_MS / 10
        const val SLOW_FRAME_NANOS = 5_000_000L
        const val FRAME_BUDGET_NANOS = 10_000_000L
        const val SLOW_FRAME_LIMIT = 20
        private const val BYPASS_FADE_MS = 10
        private val BYPASS_FADE_SAMPLES = SAMPLE_RATE * BYPASS_FADE_MS / 1000

        private const val REPORT_TAG = "PoseDenoise"

        /** Per-sample crossfade step, so a full crossfade takes [CROSSFADE_MS]. */
        private val MIX_STEP = 1f / (SAMPLE_RATE * CROSSFADE_MS / 1000)

        /** Gain of the dry signal kept under the wet one (10^-0.9, about -18 dB). */
        val DRY_GAIN: Float = Math.pow(10.0, -0.9).toFloat()
    }
}
