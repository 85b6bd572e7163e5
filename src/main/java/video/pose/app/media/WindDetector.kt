package video.pose.app.media

import kotlin.math.exp
import kotlin.math.log10

/**
 * Wind / noise detector over fixed frames of [SAMPLES_PER_FRAME] PCM
 * samples. Emits a gate boolean that tells the denoiser when to engage.
 *
 * ## Two independent engagement axes (OR-ed into [update]'s return)
 *
 * 1. **NOISY** — energy of the band-pass [noiseBand] (100–4000 Hz) in dB,
 *    smoothed over 3 frames. The floor is tracked by the running
 *    [floorHelper] minimum and the level by the running [levelHelper]
 *    maximum, both over 150 frames. A frame counts as noisy when
 *    `floor > −50 dB` AND `(level − floor) < 18 dB`. NOISY engages after
 *    6 consecutive noisy frames and releases only after 40 consecutive
 *    quiet frames.
 *
 * 2. **WIND** — low-frequency dominance. The energy below 150 Hz is
 *    compared against the 150–1000 Hz band to build
 *    `score = ramp(lfLevel) · ramp(lfOverMid)`, where ramp is a clamped
 *    linear ramp, smoothed by an EMA. Scores > 0.5 engage WIND after
 *    6 frames; it releases after 40 frames below 0.225. The asymmetric
 *    hysteresis keeps brief bursts from flickering the gate.
 */
class WindDetector : DenoiseGate {

    /**
     * The two wind bands are 150 Hz low-pass for the low band, and a 150 Hz high-pass feeding a 1
     * kHz low-pass in series for the 150–1000 Hz band.
     */
    private val windLow = Filter4.lowPass(hz = 150.0)
    private val windHighHalfHigh = Filter4.highPass(hz = 150.0)
    // HF-pair is hp 150 + lp 1k
    private val windHalfMid = Filter4.lowPass(hz = 1_000.0)

    private val noiseBand = Biquad.bandPass(
        lo = 100.0,
        hi = 4_000.0,
    )

    private var windOnRun: Int = 0
    private var windOffRun: Int = 0

    private var smoothAt: Int = 0
    private var smoothCount: Int = 0
    private var smoothSum: Double = 0.0
    private val smooth = DoubleArray(SMOOTH_FRAMES)

    private var score: Double = 0.0

    private val floorHelper = RunningExtreme(max = false, window = FLOOR_NOISE_HOLD_FRAMES)
    private val levelHelper = RunningExtreme(max = true, window = FLOOR_NOISE_HOLD_FRAMES)
    private var frames: Long = 0L

    private var noisyOnRun: Int = 0
    private var noisyOffRun: Int = 0

    /**
     * 1 − e^−0.2 ≈ 0.181, so each frame moves the score about 18% of the way toward that frame's
     * raw score.
     */
    private val scoreAlpha = 1.0 - exp(-SCORE_EMA_RATE)

    var noisy: Boolean = false
        private set
    var windLf: Boolean = false
        private set

    /** `true` when either axis is engaged. Convenience wrapper. */
    val gate: Boolean get() = noisy || windLf

    /**
     * Reset all filters, the running extremes, the energy smoother, the
     * score EMA and the gate states so the detector re-calibrates from
     * scratch.
     */
    override fun reset() {
        noiseBand.reset()
        windLow.reset()
        windHighHalfHigh.reset()
        windHalfMid.reset()
        smooth.fill(0.0)
        smoothAt = 0
        smoothCount = 0
        smoothSum = 0.0
        floorHelper.reset()
        levelHelper.reset()
        frames = 0L
        noisyOnRun = 0
        noisyOffRun = 0
        noisy = false
        score = 0.0
        windOnRun = 0
        windOffRun = 0
        windLf = false
    }

    /**
     * Run the detector on one frame. [frame] holds mono samples in 16-bit
     * PCM scale, length [SAMPLES_PER_FRAME] (480). Updates [noisy] and
     * [windLf].
     */
    fun process(frame: FloatArray) {
        require(frame.size == SAMPLES_PER_FRAME) {
            "detector frame ${frame.size}"
        }

        // Index taken before the increment, so the first frame is 0; both running extremes use it
        // as the frame's position.
        val frameIdx = frames
        frames += 1L

        // One pass over the frame: accumulate all three band energies.
        var nE = 0.0
        var lfE = 0.0
        var hfE = 0.0
        for (i in 0 until SAMPLES_PER_FRAME) {
            // Rescales 16-bit PCM to about ±1, so levels are dB relative to full scale: a sample
            // of 32768 becomes 1.0, which is 0 dB.
            val x = frame[i].toDouble() / FLOAT_FROM_SHORT
            val nb = noiseBand.process(x)
            val lfB = windLow.process(x)
            val hfB = windHighHalfHigh.process(x)
            // Fed from hfB, not x, so hfE is the energy of the 150–1000 Hz band.
            val hfM = windHalfMid.process(hfB)
            nE += nb * nb
            lfE += lfB * lfB
            hfE += hfM * hfM
        }

        // DB_NUDGE keeps log10 finite on silence: an all-zero frame gives 10·log10(1e-12) = −120
        // dB instead of −∞.
        val dBNoise = log10(nE / SAMPLES_PER_FRAME + DB_NUDGE) * DB_SCALE
        // The outgoing slot is subtracted before it is overwritten; unfilled slots hold 0, so the
        // first frames subtract nothing.
        smoothSum -= smooth[smoothAt]
        smooth[smoothAt] = dBNoise
        smoothSum += dBNoise
        smoothAt = (smoothAt + 1) % smooth.size
        if (smoothCount < smooth.size) smoothCount += 1
        // Divides by the number of frames seen until the ring fills, so the first frame's smoothed
        // value is its own dB, not one third of it.
        val smoothed = smoothSum / smoothCount

        floorHelper.push(frameIdx, smoothed)
        levelHelper.push(frameIdx, smoothed)
        val floor = floorHelper.value
        val level = levelHelper.value

        // Example: floor −45 dB and level −35 dB give 10 dB of headroom, under 18, so the frame is
        // noisy. A floor of −55 dB is never noisy.
        val noisyRaw = floor > STATIC_FLOOR_DB && (level - floor) < NOISY_HEADROOM_DB
        if (!noisy) {
            noisyOnRun = if (noisyRaw) noisyOnRun + 1 else 0
            if (noisyOnRun >= NOISY_ON_FRAMES) {
                noisy = true
                // The opposite counter is cleared on each transition, so a stale count cannot flip
                // the state straight back.
                noisyOffRun = 0
            }
        } else {
            noisyOffRun = if (noisyRaw) 0 else noisyOffRun + 1
            if (noisyOffRun >= NOISY_OFF_FRAMES) {
                noisy = false
                noisyOnRun = 0
            }
        }

        val lfDb = log10(lfE / SAMPLES_PER_FRAME + DB_NUDGE) * DB_SCALE
        val hfDb = log10(hfE / SAMPLES_PER_FRAME + DB_NUDGE) * DB_SCALE
        // Ramp from 0 at −42 dB to 1 at −36 dB; e.g. lfDb −39 gives 0.5. lfOverMid ramps from 0 at
        // 6 dB above the mid band to 1 at 12 dB.
        val lfLevel = ((lfDb - LF_ABS_MIN_DB) / LF_ABS_RANGE_DB).coerceIn(0.0, 1.0)
        val lfOverMid = ((lfDb - hfDb - LF_HF_MIN_DB) / LF_HF_RANGE_DB).coerceIn(0.0, 1.0)
        val rawScore = lfLevel * lfOverMid
        // EMA of the raw score, ticked once per frame.
        score += (rawScore - score) * scoreAlpha
        if (!windLf) {
            // Engaging needs a score strictly above 0.5; releasing needs one strictly below 0.225.
            // Scores in between keep the current state.
            windOnRun = if (score > WIND_ON_SCORE) windOnRun + 1 else 0
            if (windOnRun >= WIND_ON_FRAMES) {
                windLf = true
                windOffRun = 0
            }
        } else {
            windOffRun = if (score < WIND_OFF_SCORE) windOffRun + 1 else 0
            if (windOffRun >= WIND_OFF_FRAMES) {
                windLf = false
                windOnRun = 0
            }
        }
    }

    // DenoiseGate
    override fun update(frame: FloatArray): Boolean {
        process(frame)
        return gate
    }

    private companion object {
        const val SAMPLES_PER_FRAME = 480
        const val FLOAT_FROM_SHORT = 32768.0
        const val DB_NUDGE = 1e-12
        const val DB_SCALE = 10.0

        // ----- NOISY axis (bandpass) -----
        const val SMOOTH_FRAMES = 3
        const val FLOOR_NOISE_HOLD_FRAMES = 150
        const val STATIC_FLOOR_DB = -50.0
        const val NOISY_HEADROOM_DB = 18.0
        const val NOISY_ON_FRAMES = 6
        const val NOISY_OFF_FRAMES = 40

        // ----- WIND axis -----
        const val WIND_ON_FRAMES = 6
        const val WIND_OFF_FRAMES = 40
        const val WIND_ON_SCORE = 0.5
        const val WIND_OFF_SCORE = 0.45 * 0.5

        /** EMA coefficient: α = 1 − exp(−0.2). */
        const val SCORE_EMA_RATE = 0.2
        const val LF_ABS_MIN_DB = -42.0
        const val LF_ABS_RANGE_DB = 6.0
        const val LF_HF_MIN_DB = 6.0
        const val LF_HF_RANGE_DB = 6.0
    }
}
