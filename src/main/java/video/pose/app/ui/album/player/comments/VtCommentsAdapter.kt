/*
 * Translates between the album threads comment layer and the player's comment types in both
 * directions. For reads, comments() combines the thread rows for a video with the run marks and
 * run voiceovers, and maps every row through CommentRow.ui into a cached StateFlow for each
 * VideoKey. For writes, drafts and refs are converted to thread types, sent to vt, and the result
 * is folded into CommentWrite. Edit, move, delete and locate need the adapter's scope as a lane
 * and bail out without it. Post, markSeen, loadOlder and the read flow pass that scope through,
 * even when it is null.
 */
package video.pose.app.ui.album.player.comments

import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import video.pose.app.album.ClipKey
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.threads.DraftKind
import video.pose.app.album.threads.ItemBody
import video.pose.app.album.threads.RefKind
import video.pose.app.album.threads.RowState
import video.pose.app.album.threads.Section
import video.pose.app.album.threads.ThreadItem
import video.pose.app.album.threads.AnchorScope as MonolithAnchorScope
import video.pose.app.album.threads.CommentDraft as MonolithCommentDraft
import video.pose.app.album.threads.CommentRow as MonolithCommentRow
import video.pose.app.album.threads.CommentWrite as MonolithCommentWrite
import video.pose.app.album.threads.RecordingType as MonolithRecordingType
import video.pose.app.album.threads.ThreadRef as MonolithThreadRef
import video.pose.app.album.threads.ThreadScope as MonolithThreadScope
import video.pose.app.album.threads.VideoComments as MonolithVideoComments
import video.pose.app.album.threads.VideoKey as MonolithVideoKey

/**
 * Adapts the album threads' comment API to the player's [VideoComments] API.
 *
 * The constructor acquires no resource. `work` owns the derived StateFlow.
 */
internal class VtCommentsAdapter(
    private val vt: MonolithVideoComments,
    private val scope: MonolithThreadScope?,
    private val marks: RunMarks,
    private val voiceovers: RunVoiceovers,
    private val placement: CommentPlacement,
    private val names: CommentNames,
    private val work: CoroutineScope,
) : VideoComments, CommentCapabilities {
    /**
     * Reported as true whatever the scope, though moveComment still answers Unsupported when scope
     * is null.
     */
    override val canMove: Boolean = true

    /**
     * One shared flow per video key, read and filled only inside synchronized(states) in
     * comments(); this class never removes an entry.
     */
    private val states = HashMap<VideoKey, StateFlow<CommentsState>>()

    private fun VideoKey.vt() =
        MonolithVideoKey(riderId, sessionId, runId)

    /**
     * Kind strings that RefKind.of does not know give null, which the callers turn into Invalid, a
     * null locate result, or a dropped ref in markSeen.
     */
    private fun ThreadRef.vt(): MonolithThreadRef? =
        RefKind.of(kind)?.let { MonolithThreadRef(it, id) }

    private fun MonolithThreadRef.ui(): ThreadRef =
        ThreadRef(kind.wire, id)

    private fun MonolithRecordingType.ui(): RecordingType = when (this) {
        MonolithRecordingType.VOICECOMMENT -> RecordingType.VOICECOMMENT
        MonolithRecordingType.VOICEOVER -> RecordingType.VOICEOVER
        MonolithRecordingType.FEEDBACK -> RecordingType.FEEDBACK
    }

    /**
     * Returns null only when the row has neither a ref nor a draft; every other field falls back
     * from the stored item to the draft.
     */
    private fun MonolithCommentRow.ui(
        key: VideoKey,
        markRows: Map<RunKey, List<RunMark>>,
        voiceRows: Map<RunKey, List<RunVoiceover>>,
    ): CommentRow? {
        val item = item
        val draft = draft
        // A mark still on its way has no ref yet: its draft's item id names it. Rows with neither
        // cannot be keyed or acted on, so they are dropped by the mapNotNull callers.
        val ref = ref ?: draft?.let { MonolithThreadRef(if (it.kind == DraftKind.VOICEOVER) RefKind.VOICEOVER else RefKind.MARK, it.itemId) }
            ?: return null
        // The marks and voiceovers maps are keyed by run, so the video key is reshaped to match
        // before looking up the row's source.
        val run = RunKey(key.riderId, ClipKey(key.sessionId, key.runId))
        // Marks match on their own id, but voiceovers match on key.id, and each lookup runs only
        // for its own ref kind.
        val mark = if (ref.kind == RefKind.MARK) {
            markRows[run]?.firstOrNull { it.id == ref.id }
        } else null
        val vo = if (ref.kind == RefKind.VOICEOVER) {
            voiceRows[run]?.firstOrNull { it.key.id == ref.id }
        } else null
        // A stored item's anchor wins; a pending draft supplies its moment and anchorScope
        // instead.
        val start = item?.anchor?.start ?: draft?.moment
        // A null scope, with no item anchor and no draft, falls to Moment. A Range from a draft
        // has endMs null, because the end is read only from the item.
        val anchor = when (item?.anchor?.scope ?: draft?.anchorScope) {
            MonolithAnchorScope.VIDEO -> CommentAnchor.Whole
            MonolithAnchorScope.RANGE -> CommentAnchor.Range(
                startMs = start?.let { placement.momentMs(it) },
                endMs = item?.anchor?.end?.let { placement.momentMs(it) },
            )
            else -> CommentAnchor.Moment(start?.let { placement.momentMs(it) })
        }
        val body = item?.body
        val kind = when (body) {
            is ItemBody.Mark -> when {
                body.audio != null -> CommentKind.VOICE_NOTE
                body.drawing != null && item?.anchor?.scope == MonolithAnchorScope.VIDEO ->
                    CommentKind.WHOLE_DRAWING
                body.drawing != null -> CommentKind.DRAWING
                body.text.isNotBlank() -> CommentKind.TEXT
                else -> CommentKind.MARK
            }
            is ItemBody.Voiceover -> when (body.recordingType) {
                MonolithRecordingType.VOICECOMMENT -> CommentKind.VOICE_NOTE
                MonolithRecordingType.VOICEOVER -> CommentKind.VOICE_OVER
                MonolithRecordingType.FEEDBACK -> CommentKind.FEEDBACK_VIDEO
            }
            is ItemBody.Note, is ItemBody.Cue -> CommentKind.TEXT
            // With no body yet, a voiceover ref takes its kind from the draft's presentationKind
            // and falls back to VOICE_OVER; every other ref reads as TEXT.
            null -> when {
                ref.kind == RefKind.VOICEOVER -> when (draft?.presentationKind) {
                    MonolithRecordingType.VOICECOMMENT -> CommentKind.VOICE_NOTE
                    MonolithRecordingType.FEEDBACK -> CommentKind.FEEDBACK_VIDEO
                    else -> CommentKind.VOICE_OVER
                }
                else -> CommentKind.TEXT
            }
        }
        val text = when (body) {
            is ItemBody.Mark -> body.text
            is ItemBody.Voiceover -> body.caption
            is ItemBody.Note -> body.text
            is ItemBody.Cue -> body.text
            // Only a row without an item takes its text from the draft, which may itself be null.
            null -> draft?.text
        }
        // FROZEN and CONFLICT rows show as FAILED in the player, but retryable further down checks
        // the raw state for FAILED alone.
        val state = when (state) {
            RowState.LIVE -> CommentRowState.LIVE
            RowState.SENDING -> CommentRowState.SENDING
            RowState.FAILED, RowState.FROZEN, RowState.CONFLICT -> CommentRowState.FAILED
        }
        // The row key, the item id and both ref fields all derive from the one resolved ref.
        // retryable is true only for a FAILED row with no stored item whose draft is a voiceover.
        return CommentRow(
            key = ref.key,
            ref = ref.ui(),
            item = CommentItem(
                id = ref.key,
                kind = kind,
                anchor = anchor,
                author = item?.author?.let { names.name(it.deviceId.orEmpty(), it.accountId.orEmpty()) }
                    ?: run {
                        // The author falls back from the item's author to the draft's principal,
                        // and at last to names.name called with two empty ids.
                        val principal = draft?.principal
                        if (principal != null) {
                            names.name(principal.deviceId.orEmpty(), principal.accountId)
                        } else {
                            names.name("", "")
                        }
                    },
                authorAccountId = item?.author?.accountId ?: draft?.principal?.accountId,
                createdAtMs = item?.createdAtMs ?: createdAtMs ?: 0L,
                text = text,
                durationMs = (body as? ItemBody.Voiceover)?.durationMs
                    ?: (body as? ItemBody.Mark)?.audio?.durationMs,
                drawing = (body as? ItemBody.Mark)?.drawing?.let(MarkDrawing::decode),
                voiceover = vo?.key ?: if (ref.kind == RefKind.VOICEOVER) {
                    // When the voiceovers flow has no matching entry yet, the key is built from
                    // the video key and the ref id.
                    VoiceoverKey(key.riderId, key.sessionId, key.runId, ref.id)
                } else null,
                cameraId = start?.cameraId.orEmpty(),
                streamId = start?.streamId,
                moment = start,
                unread = unread == true,
                state = state,
                recordingType = (body as? ItemBody.Voiceover)?.recordingType?.ui(),
                ref = ref.ui(),
                source = if (mark != null) {
                    // A matched mark is preferred as the source, then a matched voiceover; with
                    // neither, source is null.
                    CommentSource.Mark(mark)
                } else {
                    vo?.let { CommentSource.Voiceover(it) }
                },
                retryable = this.state == RowState.FAILED &&
                    item == null &&
                    draft?.kind == DraftKind.VOICEOVER,
                replyTo = (item?.replyTo ?: draft?.replyTo)?.ui(),
            ),
            state = state,
            unread = unread == true,
            highlight = highlight,
        )
    }

    /**
     * The thread query uses the adapter's scope field. combine re-maps every row whenever the
     * thread rows, the marks or the voiceovers emit. stateIn starts at EMPTY and stops collecting
     * 5 seconds after the last subscriber leaves. The lock makes concurrent callers for one key
     * share one flow.
     */
    override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> =
        synchronized(states) {
            states[key] ?: combine(
                vt.comments(key.vt(), this.scope),
                marks.marks,
                voiceovers.voiceovers,
            ) { rows, markRows, voiceRows ->
                CommentsState(
                    whole = rows.whole.mapNotNull { it.ui(key, markRows, voiceRows) },
                    timed = rows.timed.mapNotNull { it.ui(key, markRows, voiceRows) },
                    count = rows.count,
                    unread = rows.unread,
                    firstUnreadRef = rows.firstUnreadRef?.ui(),
                    openRef = rows.openRef?.ui(),
                    recordingCount = rows.recordingCount,
                    newestRecordingRef = rows.newestRecordingRef?.ui(),
                    loading = rows.loading,
                    error = rows.error,
                    olderWhole = rows.olderWhole,
                    olderTimed = rows.olderTimed,
                )
            }.stateIn(work, SharingStarted.WhileSubscribed(5_000), CommentsState.EMPTY)
                .also { states[key] = it }
        }

    /**
     * Only the exact string "voiceover" gives DraftKind.VOICEOVER; any other kind becomes MARK.
     * The scope always comes from the adapter, and the drawing is encoded for storage.
     */
    private fun CommentDraft.vt() = MonolithCommentDraft(
        key = key.vt(),
        scope = this@VtCommentsAdapter.scope,
        itemId = itemId,
        operationId = operationId,
        kind = if (kind == "voiceover") DraftKind.VOICEOVER else DraftKind.MARK,
        anchorScope = when (anchorScope) {
            AnchorScope.MOMENT -> MonolithAnchorScope.MOMENT
            AnchorScope.VIDEO -> MonolithAnchorScope.VIDEO
            AnchorScope.RANGE -> MonolithAnchorScope.RANGE
        },
        moment = moment,
        text = text,
        mentions = mentions,
        replyTo = replyTo?.vt(),
        drawing = drawing?.encode(),
        voiceoverId = voiceoverId,
    )

    /**
     * A conflict carries the current text only when the current item is a live mark. TooLarge,
     * Frozen, Gone and Invalid all collapse to Invalid, and AngleMismatch carries no thread
     * detail.
     */
    private fun MonolithCommentWrite.ui(): CommentWrite = when (this) {
        is MonolithCommentWrite.Queued -> CommentWrite.Pending
        is MonolithCommentWrite.Saved -> CommentWrite.Ok(ref.ui())
        is MonolithCommentWrite.Conflict -> CommentWrite.Conflict(
            ((current as? ThreadItem.Live)?.body as? ItemBody.Mark)?.text,
        )
        MonolithCommentWrite.AngleMismatch -> CommentWrite.AngleMismatch("")
        MonolithCommentWrite.TooLarge, MonolithCommentWrite.Frozen,
        MonolithCommentWrite.Gone, is MonolithCommentWrite.Invalid ->
            CommentWrite.Invalid
        MonolithCommentWrite.Unsupported -> CommentWrite.Unsupported
    }

    /**
     * Posting needs no lane check, because the draft conversion embeds the adapter's scope, null
     * or not.
     */
    override suspend fun postComment(draft: CommentDraft): CommentWrite =
        vt.postComment(draft.vt()).ui()

    override suspend fun editComment(
        key: VideoKey,
        ref: ThreadRef,
        text: String,
        mentions: List<String>?,
        replyTo: ThreadRef?,
    ): CommentWrite {
        // The ref is checked before the lane, so an unknown kind gives Invalid even when there is
        // no scope.
        val monolithRef = ref.vt() ?: return CommentWrite.Invalid
        // Writes on stored items go to the adapter's lane; without one they are unsupported.
        val lane = scope ?: return CommentWrite.Unsupported
        return vt.editComment(
            key.vt(),
            lane,
            monolithRef,
            text,
            mentions,
            replyTo?.vt(),
        ).ui()
    }

    override suspend fun moveComment(
        key: VideoKey,
        ref: ThreadRef,
        moment: ThreadMoment,
    ): CommentWrite {
        // Same order as editComment: a bad ref gives Invalid first, then a missing lane gives
        // Unsupported.
        val monolithRef = ref.vt() ?: return CommentWrite.Invalid
        val lane = scope ?: return CommentWrite.Unsupported
        return vt.moveComment(key.vt(), lane, monolithRef, moment).ui()
    }

    override suspend fun deleteComment(key: VideoKey, ref: ThreadRef): CommentWrite {
        // Delete follows the same two guards before reaching vt.
        val monolithRef = ref.vt() ?: return CommentWrite.Invalid
        val lane = scope ?: return CommentWrite.Unsupported
        return vt.deleteComment(key.vt(), lane, monolithRef).ui()
    }

    override suspend fun retryFailed(key: VideoKey, ref: ThreadRef): CommentWrite {
        // Reads the current snapshot of the thread's flow without collecting it. The ref must
        // match a FAILED row in whole or timed, and that row must still hold its draft; otherwise
        // the result is Invalid.
        val monolithRef = ref.vt() ?: return CommentWrite.Invalid
        val row = vt.comments(key.vt(), scope).value.let { it.whole + it.timed }
            .firstOrNull { it.ref == monolithRef && it.state == RowState.FAILED }
            ?: return CommentWrite.Invalid
        val draft = row.draft ?: return CommentWrite.Invalid
        return vt.retryComment(monolithRef, draft).ui()
    }

    override fun markSeen(key: VideoKey, refs: List<ThreadRef>) {
        // Refs with unknown kinds are dropped silently, so an all-unknown list reaches vt as an
        // empty list.
        vt.markSeen(key.vt(), scope, refs.mapNotNull { it.vt() })
    }

    override suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow? {
        val monolithRef = ref.vt() ?: return null
        // Without a lane there is nothing to search. A found row is mapped against the current
        // mark and voiceover values rather than the combined flow.
        val lane = scope ?: return null
        return vt.locate(key.vt(), lane, monolithRef)
            ?.ui(key, marks.marks.value, voiceovers.voiceovers.value)
    }

    override fun loadOlder(key: VideoKey, section: String) {
        // Any section name other than "whole" loads older timed comments.
        vt.loadOlder(
            key.vt(),
            scope,
            if (section == "whole") Section.WHOLE else Section.TIMED,
        )
    }
}
