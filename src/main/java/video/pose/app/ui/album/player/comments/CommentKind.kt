package video.pose.app.ui.album.player.comments

/**
 * The kind of a comment row.
 */
enum class CommentKind { TEXT, VOICE_NOTE, MARK, DRAWING, WHOLE_DRAWING, VOICE_OVER, FEEDBACK_VIDEO }
