package video.pose.app.media

/** Tuning constants for the voice capture chain. */
object VoiceChainTuning {
    /**
     * Fades and crossfades derive their sample counts from this rate. 10 ms is 480 samples and 50
     * ms is 2400.
     */
    const val SAMPLE_RATE = 48000
    /**
     * 480 samples is 10 ms. The summary's ms figures and the frame-count constants below assume 10
     * ms frames.
     */
    const val FRAME = 480
    /** High-pass corner (Hz). */
    const val HPF_HZ = 90.0
    /** High-pass corner while low-frequency wind is detected (Hz). */
    const val HPF_WIND_HZ = 180.0
    /** HPF crossfade over this many milliseconds when the wind target changes. */
    const val HPF_CROSSFADE_MS = 50
    /** Wind detection: frequency of the low-frequency wind probe band (Hz). */
    const val WIND_LF_HZ = 150.0
    /** Wind detection: mid-band reference frequency (Hz). */
    const val WIND_MID_HZ = 1000.0
    /** Low-band level threshold and its smoothing width (dB). */
    const val WIND_L_DB = -42.0
    const val WIND_L_WIDTH_DB = 6.0
    /** Low/mid ratio threshold and its smoothing width (dB). */
    const val WIND_R_DB = 6.0
    const val WIND_R_WIDTH_DB = 6.0
    /** Wind probability needed to open the gate. */
    const val WIND_ON_SCORE = 0.50
    /** Wind probability below which the gate may close. */
    const val WIND_OFF_SCORE = 0.225
    /** Noise window (10 ms frames): 150 frames = 1.5 s. */
    const val NOISE_WINDOW_FRAMES = 150
    /** Smoothing time constant for the wind score (ms). */
    const val WIND_SCORE_TAU_MS = 50.0
    /** Wind gate hysteresis run lengths (10 ms frames). */
    const val WIND_OFF_FRAMES = 40
    /**
     * Six frames is 60 ms. WIND_OFF_FRAMES, 40 frames, is 400 ms.
     */
    const val WIND_ON_FRAMES = 6
    /** Noise detection run lengths (10 ms frames). */
    const val NOISY_ON_FRAMES = 6
    const val NOISY_OFF_FRAMES = 40
    /** Noise detector floor (dBFS), range (dB), smoothing (frames) and band edges (Hz). */
    const val NOISE_FLOOR_DBFS = -50.0
    const val NOISE_RANGE_DB = 18.0
    /**
     * Three frames is 30 ms.
     */
    const val NOISE_SMOOTH_FRAMES = 3
    const val NOISE_BAND_LO_HZ = 100.0
    const val NOISE_BAND_HI_HZ = 4000.0
    /** Level of the dry signal kept under the denoised one (dB). */
    const val MIX_DB = -12.0
    /** Mix crossfade over this many milliseconds when the mix target changes. */
    const val MIX_CROSSFADE_MS = 50
    /** Limiter ceiling, dBFS. */
    const val LIMIT_CEILING_DBFS = -1.0
    /**
     * In samples at 48 kHz, the attack is 96 and the release is 3840.
     */
    const val LIMIT_ATTACK_MS = 2.0
    const val LIMIT_RELEASE_MS = 80.0
    /** Clip threshold: fraction of full scale. */
    const val CLIP_LEVEL = 0.99
    /** Fade-in and fade-out length at stream start and end (ms). */
    const val FADE_MS = 10
    /** Crossfade length once a failure bypasses the denoiser (ms). */
    const val BYPASS_FADE_MS = 10
    /** Consecutive over-budget denoise calls after which the adaptive path is bypassed. */
    const val GUARD_FRAMES = 20
    /** Time budget of one denoise call (ns). */
    const val GUARD_FRAME_NS = 5_000_000L
    /** Frames replayed through the engine before the frame that started it. */
    const val WARMUP_FRAMES = 10
    /** Frames the engine stays open after the gate closes. */
    const val HANGOVER_FRAMES = 30
}
