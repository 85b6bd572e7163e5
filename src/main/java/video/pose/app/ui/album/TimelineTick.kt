/*
 * Immutable tick at ms with own flag; text and pin defaulted.
 */
package video.pose.app.ui.album

data class TimelineTick(val ms: Long, val own: Boolean, val text: String = "", val pin: Boolean = false)
