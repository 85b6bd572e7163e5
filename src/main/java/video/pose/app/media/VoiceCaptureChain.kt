/*
 * Cleans mono 16-bit voice samples. Each input sample is high-passed into a ring and collected
 * into 480-sample frames for level statistics and wind detection. The sample leaves LAG samples
 * later through a dry/denoised mix, a limiter and start and end fades. When adaptive and the wind
 * gate opens, a denoise engine is run on frames read back from that ring, and its output is stored
 * at the input positions it belongs to. An engine failure or a sustained overrun sets dead, which
 * turns the adaptive path off for the rest of the stream.
 */
package video.pose.app.media

import android.util.Log
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow

/**
 * A null result or an exception from open both disable the adaptive path with reason "open".
 */
class VoiceCaptureChain(
    private val adaptive: Boolean,
    private val open: () -> DenoiseFrames? = RnnoiseNative::open,
    private val nanoTime: () -> Long = System::nanoTime,
    private val report: (String) -> Unit = { message -> runCatching { Log.i("PoseVoiceChain", message) } },
) : VoiceChain {

    private val hpfLow = Biquad.highPass(VoiceChainTuning.HPF_HZ)
    private val hpfWind = Biquad.highPass(VoiceChainTuning.HPF_WIND_HZ)
    // High-passed input indexed by absolute sample number masked to 8192 slots; that covers the
    // 5280-sample warmup replay and the LAG delay.
    private val hp = FloatArray(RING)
    // Engine output in the same indexing; only positions in [denFrom, denUpTo) are valid for the
    // current engine session.
    private val den = FloatArray(RING)
    private val detector = WindDetector()
    private val frameIn = FloatArray(FRAME)
    private val rnnIn = FloatArray(FRAME)
    private val rnnOut = FloatArray(FRAME)

    private var filled = 0
    private var written = 0L
    private var emitted = 0L
    private var alpha = 0f
    private var alphaTarget = 0f
    private var hpfMix = 0f
    private var hpfTarget = 0f
    private var lateRun = 0
    // Once set, adapt never runs again, so the engine is never reopened; frame statistics keep
    // counting.
    private var dead = false

    private var engine: DenoiseFrames? = null
    private var sessionFirstFrame = 0L
    private var denFrom = 0L
    private var denUpTo = 0L
    // Samples left in the crossfade that smooths the switch to bypass.
    private var bypassFade = 0
    private var lastOut = 0f
    private var hangover = 0
    private var bypassReason: String? = null

    private var frames = 0L
    private var windFrames = 0L
    private var windLfFrames = 0L
    private var noisyFrames = 0L
    private var rnnoiseFrames = 0L
    private var clipped = 0L
    private var peak = 0f
    private var finished = false

    private var lateLimitedSamples = 0L
    private var emittedTotal = 0L

    override fun process(input: ShortArray, count: Int, out: ShortArray): Int {
        require(count in 0..input.size && out.size >= count) { "chain buffers: count $count, in ${input.size}, out ${out.size}" }
        if (finished) return 0
        var produced = 0
        for (k in 0 until count) {
            val x = input[k].toFloat()
            frameIn[filled++] = x

            val lowX = hpfLow.process(x.toDouble()).toFloat()
            val fullX = hpfWind.process(x.toDouble()).toFloat()
            // Slews toward the wind target by 1/2400 per sample, so a full switch between corners
            // takes 50 ms.
            hpfMix = if (hpfMix < hpfTarget) minOf(hpfTarget, hpfMix + HPF_STEP) else maxOf(hpfTarget, hpfMix - HPF_STEP)
            hp[(written and MASK).toInt()] = lowX + hpfMix * (fullX - lowX)
            written++

            if (filled == FRAME) {
                filled = 0
                onFrame()
            }
            // Output starts only after more than LAG (1440) samples are buffered, so the first
            // 1440 inputs give nothing back. After that, each input emits one sample 1440 samples
            // late, which is more than the engine's 960-sample delay.
            if (written - emitted > LAG) {
                out[produced++] = toShort(emitOne())
            }
        }
        return produced
    }

    override fun finish(out: ShortArray): Int {
        if (finished) return 0
        finished = true
        flushEngine()
        // At most LAG, because process keeps written - emitted at or below LAG.
        val total = (written - emitted).toInt()
        require(out.size >= total) { "tail $total > ${out.size}" }
        var index = 0
        val fadeAt = maxOf(0, total - FADE_SAMPLES)
        while (emitted < written) {
            val sample = emitOne()
            // The fade position falls from 1 at fadeAt to 1/480 on the last sample.
            out[index] = toShort(if (index >= fadeAt) fadeSample(sample, (total - index).toFloat() / FADE_SAMPLES) else sample)
            index++
        }
        closeEngine()
        report("event=voice_chain ${summary()}")
        return index
    }

    override fun summary(): String =
        "frames=$frames wind_ms=${windFrames * 10} windlf_ms=${windLfFrames * 10} noisy_ms=${noisyFrames * 10} " +
            "rnnoise_ms=${rnnoiseFrames * 10} clipped=$clipped peak=${(peak / 32768f * 1000).toInt() / 1000f} " +
            "limited_ms=${lateLimitedSamples * 1000 / VoiceChainTuning.SAMPLE_RATE} " +
            "adaptive=$adaptive bypass=${bypassReason ?: "none"}"

    override fun close() {
        finished = true
        closeEngine()
    }

    private fun onFrame() {
        val frameNumber = frames++
        for (k in 0 until FRAME) {
            val x = frameIn[k]
            if (abs(x) >= CLIP) clipped++
            if (abs(x) > peak) peak = abs(x)
        }
        // Non-adaptive chains only gather clip and peak counts.
        if (!adaptive) return

        detector.process(frameIn)
        val noisyNow = detector.noisy
        val windLfNow = detector.windLf
        val gateNow = detector.gate
        if (gateNow) windFrames++
        if (windLfNow) windLfFrames++
        if (noisyNow) noisyFrames++
        if (dead) return
        adapt(frameNumber, gateNow, windLfNow)
    }

    private fun adapt(frameNumber: Long, gateNow: Boolean, windLfNow: Boolean) {
        hpfTarget = if (windLfNow) 1f else 0f
        // A gate opening ramps the mix toward denoised; a closing ramps it back to dry.
        if (gateNow) alphaTarget = 1f else alphaTarget = 0f

        if (gateNow) {
            hangover = VoiceChainTuning.HANGOVER_FRAMES
            if (engine == null) {
                if (!startEngine(frameNumber)) return
            }
        }
        if (engine == null) return

        if (!runEngineFrame(frameNumber)) return

        // The engine keeps running for 30 frames after the gate closes, so den stays filled while
        // alpha ramps down.
        if (!gateNow) {
            hangover--
            if (hangover <= 0) closeEngine()
        }
    }

    private fun startEngine(frameNumber: Long): Boolean {
        val temporary = runCatching { open() }.getOrNull()
        if (temporary == null) {
            disableAdaptive("open")
            return false
        }
        engine = temporary
        // Example: the gate opens at frame 25, the session starts at frame 15 with denFrom 7200,
        // and frames 15 to 24 are replayed. A gate at frame 3 clamps the start to 0.
        sessionFirstFrame = maxOf(0L, frameNumber - VoiceChainTuning.WARMUP_FRAMES)
        denFrom = sessionFirstFrame * FRAME
        denUpTo = denFrom
        lateRun = 0
        for (f in sessionFirstFrame until frameNumber) {
            if (!runEngineFrame(f)) return false
        }
        return true
    }

    private fun runEngineFrame(f: Long): Boolean {
        val rnn = engine ?: return false
        val base = f * FRAME
        for (k in 0 until FRAME) rnnIn[k] = hp[((base + k) and MASK).toInt()]
        val started = nanoTime()
        val ok = runCatching { rnn.process(rnnIn, rnnOut) }.getOrDefault(false)
        val spent = nanoTime() - started
        if (!ok) {
            disableAdaptive("frame")
            return false
        }
        rnnoiseFrames++
        lateRun = if (spent > VoiceChainTuning.GUARD_FRAME_NS) lateRun + 1 else 0
        val q = f - sessionFirstFrame
        // Engine output sample j of the session belongs to input sample j - 960.
        for (m in 0 until FRAME) {
            // Example: q=2, m=0 gives j=960 and i=denFrom, so the first two session frames yield
            // nothing. After 10 replayed frames plus the current one, denUpTo is denFrom+4320: 960
            // behind written but ahead of emitted.
            val j = q * FRAME + m
            if (j >= 960L) {
                val i = denFrom + j - 960
                den[(i and MASK).toInt()] = rnnOut[m]
                denUpTo = i + 1
            }
        }
        // The output of this frame is stored before the bypass, so samples up to denUpTo can still
        // be read.
        if (lateRun >= VoiceChainTuning.GUARD_FRAMES) {
            runCatching { report("event=denoise_bypass reason=late stage=capture") }
            disableAdaptive("late")
            return false
        }
        return true
    }

    private fun disableAdaptive(reason: String) {
        if (dead) return
        dead = true
        bypassReason = reason
        alphaTarget = 0f
        hpfTarget = 0f
        // From here denUpTo stops moving, and alpha ramps to 0 at MIX_STEP.
        bypassFade = BYPASS_FADE_SAMPLES
        closeEngine()
    }

    private fun closeEngine() {
        val owned = engine ?: return
        engine = null
        runCatching { owned.close() }
    }

    private fun flushEngine() {
        if (engine == null) return
        if (dead) return
        // Slots past written are zeroed so that flush frames read silence after the partial frame,
        // not stale ring data.
        for (k in 0 until LAG) hp[((written + k) and MASK).toInt()] = 0f
        // The count of frames is the index of the partly filled frame. Reaching written needs at
        // most three engine frames, given the 960-sample delay.
        var f = frames
        var guard = 4
        while (denUpTo < written && guard-- > 0) {
            if (!runEngineFrame(f)) return
            f++
        }
    }

    private fun emitOne(): Float {
        val i = emitted++
        val slot = (i and MASK).toInt()
        val dry = hp[slot]
        val wet = i >= denFrom && i < denUpTo
        val target = if (wet) alphaTarget else 0f
        // Slews by 1/2400 per sample, toward 0 wherever den has no valid sample.
        alpha = if (alpha < target) minOf(target, alpha + MIX_STEP) else maxOf(target, alpha - MIX_STEP)
        val z = if (alpha <= 0f) dry else {
            // Without engine output the two terms add back to dry exactly. Example: alpha 0.5
            // gives (0.5+0.5·0.251)·dry + 0.5·0.749·dry = dry.
            val denoised = if (wet) den[slot] else (1f - DRY_GAIN) * dry
            (1f - alpha + alpha * DRY_GAIN) * dry + alpha * denoised
        }
        var out = limit(z)
        if (bypassFade > 0) {
            // Blends with the previous emitted sample, at a weight falling from 1 to 1/480.
            val mix = bypassFade.toFloat() / BYPASS_FADE_SAMPLES
            out = (1f - mix) * out + mix * lastOut
            bypassFade--
        }
        // The first 480 samples of the stream fade in on a raised-cosine curve.
        if (emittedTotal < FADE_SAMPLES) out = fadeSample(out, emittedTotal.toFloat() / FADE_SAMPLES)
        emittedTotal++
        lastOut = out
        return out
    }

    // Truncates toward zero, then clamps to the 16-bit range.
    private fun toShort(value: Float): Short = value.toInt().coerceIn(-32768, 32767).toShort()

    companion object {
        private const val FRAME = VoiceChainTuning.FRAME
        private const val RING = 8192
        // RING is a power of two, so the `and` acts as a modulo for non-negative indices.
        private const val MASK = (RING - 1).toLong()
        const val LAG = 3 * FRAME
        private const val FS = VoiceChainTuning.SAMPLE_RATE.toDouble()

        // -12 dB gives about 0.251 of the dry signal under the denoised one.
        private val DRY_GAIN = 10.0.pow(VoiceChainTuning.MIX_DB / 20.0).toFloat()
        // -1 dBFS is about 29205.
        private val CEILING = (10.0.pow(VoiceChainTuning.LIMIT_CEILING_DBFS / 20.0) * 32768.0).toFloat()
        private val CLIP = (VoiceChainTuning.CLIP_LEVEL * 32768.0).toFloat()

        private const val FADE_SAMPLES = (VoiceChainTuning.FADE_MS * VoiceChainTuning.SAMPLE_RATE) / 1000
        private val HPF_STEP = 1f / ((VoiceChainTuning.HPF_CROSSFADE_MS / 1000.0) * FS).toFloat()
        private val MIX_STEP = 1f / ((VoiceChainTuning.MIX_CROSSFADE_MS / 1000.0) * FS).toFloat()
        private const val BYPASS_FADE_SAMPLES = (VoiceChainTuning.BYPASS_FADE_MS * VoiceChainTuning.SAMPLE_RATE) / 1000
    }

    private var gain = 1f
    // About 0.0104 per sample for the 2 ms attack and 0.00026 for the 80 ms release.
    private val attackCoef = (1.0 - exp(-1.0 / ((VoiceChainTuning.LIMIT_ATTACK_MS / 1000.0) * FS))).toFloat()
    private val releaseCoef = (1.0 - exp(-1.0 / ((VoiceChainTuning.LIMIT_RELEASE_MS / 1000.0) * FS))).toFloat()

    private fun limit(x: Float): Float {
        val mag = abs(x)
        val target = if (mag > CEILING) CEILING / mag else 1f
        // Gain drops fast toward CEILING/|x| on peaks and recovers slowly toward 1.
        gain += (target - gain) * (if (target < gain) attackCoef else releaseCoef)
        if (gain < 0.999f) lateLimitedSamples++
        val y = gain * x
        val knee = 0.9f * CEILING
        val magyGain = abs(y)
        if (magyGain <= knee) return y
        // Soft knee above 0.9·CEILING. Example: y=29205 gives t=1 and an output of about
        // 26284+2920·0.762 ≈ 28508, so the output stays below CEILING.
        val t = ((magyGain - knee) / (CEILING - knee)).toDouble()
        val out = knee + (CEILING - knee) * kotlin.math.tanh(t).toFloat()
        return if (y < 0f) -out else out
    }

    private fun fadeSample(value: Float, position: Float): Float {
        val x = position.coerceIn(0f, 1f)
        // Raised-cosine gain: 0 at position 0, 0.5 at 0.5, 1 at 1.
        return (0.5f - 0.5f * cos(x * PI).toFloat()) * value
    }
}
