/*
 * Implements VideoComments as a video with no comments: every read returns the one default
 * CommentsState, null or UNKNOWN, and post, edit, move and delete each return
 * CommentWrite.Invalid("unavailable"). Nothing writes to the flow, so the calls can come in any
 * order.
 */
package video.pose.app.album.threads

import video.pose.app.ui.album.player.comments.ThreadMoment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Stand-in that behaves like a video with no comments and accepts no writes. */
object EmptyVideoComments : VideoComments {
    /**
     * One flow is shared by every key and scope, so collectors only ever see its initial default
     * state.
     */
    private val empty = MutableStateFlow(CommentsState())
    override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> = empty
    /**
     * The draft is handed back without being stored, so a later loadDraft still returns null.
     */
    override suspend fun saveDraft(draft: CommentDraft) = draft
    override suspend fun loadDraft(key: VideoKey): CommentDraft? = null
    override suspend fun discardDraft(key: VideoKey, itemId: String) = Unit
    override suspend fun postComment(draft: CommentDraft): CommentWrite = CommentWrite.Invalid("unavailable")
    override suspend fun editComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef, text: String?, mentions: List<String>?, replyTo: ThreadRef?, clearReply: Boolean): CommentWrite = CommentWrite.Invalid("unavailable")
    override suspend fun moveComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef, moment: ThreadMoment): CommentWrite = CommentWrite.Invalid("unavailable")
    override suspend fun deleteComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef): CommentWrite = CommentWrite.Invalid("unavailable")
    override fun markSeen(key: VideoKey, scope: ThreadScope?, refs: List<ThreadRef>) = Unit
    override suspend fun locate(key: VideoKey, scope: ThreadScope, ref: ThreadRef): CommentRow? = null
    override fun loadOlder(key: VideoKey, scope: ThreadScope?, section: Section) = Unit
    override suspend fun readAll(scope: ThreadScope, throughLocalSequence: Long?) = Unit

    /**
     * UNKNOWN is reported rather than a definite open or closed answer.
     */
    override suspend fun probeThreadOpen(key: VideoKey, scope: ThreadScope): ThreadOpenState = ThreadOpenState.UNKNOWN
}
