/*
 * Cue callbacks keyed by talk id; prepare does nothing unless overridden.
 */
package video.pose.app.chat

interface TalkCues {
    fun prepare() {}
    fun start(talkId: String, playByMs: Long)
    fun end(talkId: String)
    fun close()
}
