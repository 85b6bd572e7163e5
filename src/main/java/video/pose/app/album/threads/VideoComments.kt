/*
 * Defines the contract for reading and writing a video's comment threads, plus badge derivation.
 * Thread contents are observed as a StateFlow per video key and optional scope, while draft and
 * write operations are suspend calls, the writes reporting a CommentWrite. Probing thread openness
 * defaults to UNKNOWN and retrying defaults to Unsupported. Both badgeOf overloads return null for
 * a non-positive recording count, otherwise choosing PLAY when feedback is present and MIC when
 * not.
 */
package video.pose.app.album.threads

import video.pose.app.ui.album.player.comments.ThreadMoment
import kotlinx.coroutines.flow.StateFlow

/** Comment threads attached to a video. */
interface VideoComments {
    fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState>

    fun markSeen(key: VideoKey, scope: ThreadScope?, refs: List<ThreadRef>)

    suspend fun loadDraft(key: VideoKey): CommentDraft?

    suspend fun saveDraft(draft: CommentDraft): CommentDraft

    suspend fun postComment(draft: CommentDraft): CommentWrite

    suspend fun editComment(
        key: VideoKey, scope: ThreadScope, ref: ThreadRef,
        text: String? = null, mentions: List<String>? = null,
        replyTo: ThreadRef? = null, clearReply: Boolean = false,
    ): CommentWrite

    suspend fun moveComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef, moment: ThreadMoment): CommentWrite

    suspend fun deleteComment(key: VideoKey, scope: ThreadScope, ref: ThreadRef): CommentWrite

    fun loadOlder(key: VideoKey, scope: ThreadScope?, section: Section)

    suspend fun locate(key: VideoKey, scope: ThreadScope, ref: ThreadRef): CommentRow?

    suspend fun readAll(scope: ThreadScope, throughLocalSequence: Long?)

    /** [ThreadOpenState.UNKNOWN] unless overridden. */
    suspend fun probeThreadOpen(key: VideoKey, scope: ThreadScope): video.pose.app.album.threads.ThreadOpenState =
        video.pose.app.album.threads.ThreadOpenState.UNKNOWN

    suspend fun discardDraft(key: VideoKey, itemId: String)

    /** [CommentWrite.Unsupported] unless overridden. */
    suspend fun retryComment(failed: ThreadRef, corrected: CommentDraft): CommentWrite =
        video.pose.app.album.threads.CommentWrite.Unsupported
}

/** Badge for a summary; `null` when it has no recordings. */
fun badgeOf(
    summary: FeedbackSummary,
    anyFeedback: Boolean,
): MediaBadge? {
    // The caller supplies anyFeedback here; unlike the state overload, no rows are inspected.
    val n = summary.recordingCount
    if (n <= 0) return null
    // Example: recordingCount 3 with anyFeedback false gives a MIC badge with count 3 and the
    // latest recording ref.
    return MediaBadge(
        if (anyFeedback) MediaBadge.Icon.PLAY else MediaBadge.Icon.MIC,
        n,
        summary.latestRecordingRef,
    )
}

/** Badge for a thread state; PLAY when any row holds a feedback recording, `null` without recordings. */
fun badgeOf(state: CommentsState): MediaBadge? {
    val n = state.recordingCount
    if (n <= 0) return null
    // Whole-video and timed rows are joined so a feedback recording in either section switches the
    // icon to PLAY.
    val all = state.whole + state.timed
    // Rows whose item is null never count as feedback.
    val anyFeedback = all.any { it.item?.recordingType == video.pose.app.album.threads.RecordingType.FEEDBACK }
    return MediaBadge(
        if (anyFeedback) MediaBadge.Icon.PLAY else MediaBadge.Icon.MIC,
        n,
        state.newestRecordingRef,
    )
}
