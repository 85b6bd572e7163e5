/*
 * Wraps a comment's origin as either a run mark or a voiceover, so a when over it has exactly two
 * cases.
 */
package video.pose.app.ui.album.player.comments

import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover

/**
 * 评论来源：标记或语音。
 */
sealed interface CommentSource {
    data class Mark(val mark: RunMark) : CommentSource
    data class Voiceover(val voiceover: RunVoiceover) : CommentSource
}
