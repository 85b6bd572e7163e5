/*
 * Test double for the comment system that replays one shared state and logs calls. Every thread
 * query returns the same mutable flow, so a test changes what the UI sees by setting state.value.
 * Post, edit, move, delete, retranscribe and markSeen each append a string tag to calls and return
 * fixed results.
 */
package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Hand-rolled `VideoComments` test double — records calls, exposes the state to drive assertions. */
internal class FakeVideoComments(initial: CommentsState) : VideoComments, CommentRetranscriber {
    val state = MutableStateFlow(initial)
    /**
     * Tags read verb:id plus detail, e.g. editing ref id 7 to hi records edit:7:hi, so assertions
     * compare exact strings in call order.
     */
    val calls = ArrayList<String>()
    override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> = state

    override suspend fun postComment(draft: CommentDraft): CommentWrite {
        calls += "post"
        // The author is fixed, and the returned ref carries the draft's itemId.
        return CommentWrite.Ok(ThreadRef("mark", draft.itemId))
    }

    override suspend fun editComment(
        key: VideoKey,
        ref: ThreadRef,
        text: String,
        mentions: List<String>?,
        replyTo: ThreadRef?,
    ): CommentWrite {
        calls += "edit:${ref.id}:$text"
        return CommentWrite.Ok(ref)
    }

    override suspend fun moveComment(key: VideoKey, ref: ThreadRef, moment: ThreadMoment): CommentWrite {
        calls += "move:${ref.id}:${moment.sourcePtsUs}"
        return CommentWrite.Ok(ref)
    }

    override suspend fun deleteComment(key: VideoKey, ref: ThreadRef): CommentWrite {
        calls += "delete:${ref.id}"
        // Pending rather than Ok, so callers see a delete that has not completed yet.
        return CommentWrite.Pending
    }

    /**
     * Searches the same rows the test put in state, matching on ref equality.
     */
    override suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow? =
        state.value.rows.firstOrNull { it.ref == ref }

    override fun loadOlder(key: VideoKey, section: String) = Unit

    override fun canRetranscribe(item: CommentItem): Boolean = item.hasAudio

    override suspend fun retranscribe(key: VideoKey, item: CommentItem): Boolean {
        calls += "retranscribe:${item.id}"
        return true
    }

    override fun markSeen(key: VideoKey, refs: List<ThreadRef>) {
        // Ids are sorted before joining, so refs b,a record seen:a,b whatever order the caller
        // passes.
        calls += "seen:" + refs.map { it.id }.sorted().joinToString(",")
    }
}
