/*
 * Status values a comment row can carry; LIVE is the default.
 */
package video.pose.app.ui.album.player.comments

enum class CommentRowState { LIVE, SENDING, FAILED, FROZEN, CONFLICT }
