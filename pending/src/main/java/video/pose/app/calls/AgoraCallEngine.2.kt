package video.pose.app.calls

/** Agora audio profile used for voice calls. */
const val VOICE_AUDIO_PROFILE = 4

/** Aggressive mode for the AI noise suppression extension. */
private const val AINS_AGGRESSIVE = 1

/**
 * Identifies the noise suppression extension whose mode AINS_AGGRESSIVE sets.
 */
private const val AINS_EXTENSION = "agora_ai_noise_suppression_extension"

/** Sample rate of the raw audio tap. */
private const val TAP_RATE = 48_000

/** Delay before reopening after an unexpected engine stop. */
private const val REOPEN_MS = 4_000L
