/*
 * Holds a gain and a speaker flag, the same pair that TalkToneTrack.play takes.
 */
package video.pose.app.chat

class TalkToneRoute(val gain: Float, val speaker: Boolean)
