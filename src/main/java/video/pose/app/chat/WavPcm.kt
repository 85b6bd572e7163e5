package video.pose.app.chat

/**
 * Decoded 16-bit PCM [samples] at [sampleRate] Hz.
 */
class WavPcm(
    val sampleRate: Int,
    val samples: ShortArray,
)
