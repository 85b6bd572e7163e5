package video.pose.app.media.playback

import androidx.media3.common.PlaybackParameters

/**
 * The audio treatment for slow playback: muted below half speed, unchanged at or above it.
 */
object SlowSpeedAudio {

    /** The slowest rate at which audio is still played. */
    const val AUDIBLE_FROM_RATE = 0.5f

    /** The pitch is never changed. */
    const val PITCH = 1f

    /** Whether audio is muted at the given rate. */
    fun mutes(rate: Float): Boolean = rate < AUDIBLE_FROM_RATE

    /** The volume to apply at the given rate, starting from the base volume. */
    fun volume(rate: Float, base: Float): Float = if (mutes(rate)) 0f else base

    /** The playback parameters for the chosen speed. */
    fun parameters(rate: Float): PlaybackParameters = PlaybackParameters(rate, PITCH)
}
