/*
 * Holds a token, a device string and a card flag that defaults to false.
 */
package video.pose.app.ui.talk

data class TalkMentionRequest(val token: Long, val device: String, val card: Boolean = false)
