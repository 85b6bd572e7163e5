/*
 * Builds the chime as one PCM array made of the low tone, zero-filled silence and the high tone.
 */
package video.pose.app.chat

/**
 * A two-tone chime: 660 Hz, a short pause, then 880 Hz.
 */
internal object TalkLateChime {
    const val LOW_HZ = 660.0
    const val HIGH_HZ = 880.0
    const val TONE_MS = 80
    const val PAUSE_MS = 40
    const val MILLIS = TONE_MS + PAUSE_MS + TONE_MS

    /**
     * At 48 kHz the pause is 48000 * 40 / 1000 = 1920 zero samples.
     */
    fun pcm(sampleRate: Int = 48_000): ShortArray =
        TalkChime.tone(LOW_HZ, TONE_MS, sampleRate) +
            ShortArray(sampleRate * PAUSE_MS / 1000) +
            TalkChime.tone(HIGH_HZ, TONE_MS, sampleRate)
}
