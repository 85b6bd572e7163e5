/*
 * Plays a tone at a given gain, on the speaker or not, and exposes release.
 */
package video.pose.app.chat

interface TalkToneTrack {
    fun play(gain: Float, speaker: Boolean)

    fun release()
}
