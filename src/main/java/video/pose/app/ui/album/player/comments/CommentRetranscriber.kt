/*
 * Caller-implemented check and suspending re-transcription of a comment item within a video key.
 */
package video.pose.app.ui.album.player.comments

/**
 * 评论重新转写能力，由 caller 实现。
 */
interface CommentRetranscriber {
    fun canRetranscribe(item: CommentItem): Boolean
    suspend fun retranscribe(key: VideoKey, item: CommentItem): Boolean
}
