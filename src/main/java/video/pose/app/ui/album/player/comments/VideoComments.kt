package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.StateFlow

/** Reads and writes the comments shown on a video. */
interface VideoComments {
    /** The comment state of one video within the given scope. */
    fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState>

    /** Post a draft comment. */
    suspend fun postComment(draft: CommentDraft): CommentWrite

    /** Edit a comment's text, and optionally its mentions and reply target. */
    suspend fun editComment(
        key: VideoKey,
        ref: ThreadRef,
        text: String,
        mentions: List<String>? = null,
        replyTo: ThreadRef? = null,
    ): CommentWrite

    /** Delete a comment. */
    suspend fun deleteComment(key: VideoKey, ref: ThreadRef): CommentWrite

    /** Retry a failed write; unsupported unless an implementation overrides it. */
    suspend fun retryFailed(key: VideoKey, ref: ThreadRef): CommentWrite = CommentWrite.Unsupported

    /** Move a comment to another moment. */
    suspend fun moveComment(key: VideoKey, ref: ThreadRef, moment: ThreadMoment): CommentWrite

    /** Resolve one comment to its current row. */
    suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow?

    /** Ask for older history of a section. */
    fun loadOlder(key: VideoKey, section: String)

    /** Record that the given comments have been seen. */
    fun markSeen(key: VideoKey, refs: List<ThreadRef>)
}
