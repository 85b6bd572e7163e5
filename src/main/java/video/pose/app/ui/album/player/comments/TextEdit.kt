/*
 * Holds start, oldEnd and newEnd as one immutable value compared by content.
 */
package video.pose.app.ui.album.player.comments

data class TextEdit(val start: Int, val oldEnd: Int, val newEnd: Int)
