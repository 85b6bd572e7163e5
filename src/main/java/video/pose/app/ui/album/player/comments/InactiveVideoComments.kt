/*
 * Stands in when comments are unavailable: every key and scope gets one empty state, and writes
 * report CommentWrite.Unsupported. Locate finds nothing, and paging and seen marks do nothing.
 */
package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** No-op `VideoComments`: always empty, and every write is unsupported. */
internal object InactiveVideoComments : VideoComments {
    /**
     * One flow instance is shared by all callers and is never written, so collectors only ever see
     * CommentsState.EMPTY.
     */
    private val empty = MutableStateFlow(CommentsState.EMPTY)
    override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> = empty
    /**
     * The return type is narrowed to Unsupported, so code holding this object knows the result
     * without a check.
     */
    override suspend fun postComment(draft: CommentDraft): CommentWrite.Unsupported = CommentWrite.Unsupported
    override suspend fun editComment(key: VideoKey, ref: ThreadRef, text: String,
                                     mentions: List<String>?, replyTo: ThreadRef?): CommentWrite.Unsupported =
        CommentWrite.Unsupported

    override suspend fun moveComment(key: VideoKey, ref: ThreadRef, moment: ThreadMoment): CommentWrite.Unsupported =
        CommentWrite.Unsupported

    override suspend fun deleteComment(key: VideoKey, ref: ThreadRef): CommentWrite.Unsupported =
        CommentWrite.Unsupported
    override suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow? = null
    override fun loadOlder(key: VideoKey, section: String) {}
    override fun markSeen(key: VideoKey, refs: List<ThreadRef>) {}
}
