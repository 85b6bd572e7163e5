package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceoverState
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.threads.AnchorScope
import video.pose.app.album.threads.CommentDraft
import video.pose.app.album.threads.CommentRow
import video.pose.app.album.threads.CommentWrite
import video.pose.app.album.threads.DraftKind
import video.pose.app.album.threads.ItemBody
import video.pose.app.album.threads.RecordingType
import video.pose.app.album.threads.RefKind
import video.pose.app.album.threads.RowState
import video.pose.app.album.threads.ThreadScope
import video.pose.app.album.threads.VideoComments
import video.pose.app.album.threads.VideoKey
import video.pose.app.album.threads.ThreadRef as CommentRef

/**
 * [ComposerTakes] backed by the video's comment threads and the run's local
 * voiceovers: a take counts as posted once its row on the thread is LIVE, and
 * until then it must still be a ready local voiceover.
 */
class VtComposerTakes(
    private val vt: VideoComments,
    private val voiceovers: RunVoiceovers,
    private val threadScope: ThreadScope?,
    /** Draft journal compared against a posted take in [lookup]. */
    private val drafts: ComposerDrafts,
    private val draftKey: DraftKey,
) : ComposerTakes {

    private companion object {
        /**
         * How long [commit] waits for the posted row to settle. Past it the
         * take is reported Queued.
         */
        const val WAIT_LIVE_MS = 4_000L
    }

    private fun videoKey(run: RunKey) = VideoKey(run.riderId, run.clip.sessionId, run.clip.runId)
    private fun voiceRef(id: String) = CommentRef(RefKind.VOICEOVER, id)

    /**
     * Only LIVE rows match. A row for this ref in any other state is ignored here, so commit goes
     * on to post again.
     */
    private fun liveRow(key: RunKey, ref: String): CommentRow? {
        val state = vt.comments(videoKey(key), threadScope).value
        return (state.whole + state.timed).firstOrNull {
            it.ref == voiceRef(ref) && it.state == RowState.LIVE
        }
    }

    private fun presentationMatches(row: CommentRow, presentation: TakePresentation): Boolean {
        val item = row.item ?: return false
        val body = item.body as? ItemBody.Voiceover ?: return false
        val kind = when (presentation.kind) {
            TakeKind.VOICE_COMMENT -> RecordingType.VOICECOMMENT
            TakeKind.VOICE_OVER -> RecordingType.VOICEOVER
            TakeKind.FEEDBACK -> RecordingType.FEEDBACK
        }
        // Captions match after trimming, so edits that only change surrounding whitespace count as
        // the same. Mentions must match in the same order.
        return body.caption.trim() == presentation.caption.trim() &&
            body.recordingType == kind &&
            item.mentions.map { it.deviceId } == presentation.mentions &&
            item.replyTo?.let { ThreadRef(it.kind.wire, it.id) } == presentation.replyTo
    }

    override suspend fun commit(
        key: RunKey,
        anchor: ComposerMoment,
        take: TakeResult,
        presentation: TakePresentation,
    ): TakeReceipt {
        val video = videoKey(key)

        // Already live on the thread: report whether it carries this presentation.
        val row = liveRow(key, take.ref)
        if (row != null) {
            val ref = ThreadRef("voiceover", take.ref)
            return if (presentationMatches(row, presentation)) TakeReceipt.Sent(ref) else TakeReceipt.Older(ref)
        }

        // Past this point the take is not live yet, so it must still be a
        // ready local voiceover.
        val local = voiceovers.voiceovers.value[key]?.firstOrNull { it.key.id == take.ref }
        // A local voiceover that is missing, not READY or marked failed cannot be posted.
        if (local == null || local.state != RunVoiceoverState.READY || local.failed) {
            return TakeReceipt.Failed
        }

        // A reply whose kind RefKind.of does not recognise is posted without a reply target rather
        // than failing the take.
        val reply = presentation.replyTo?.let {
            RefKind.of(it.kind)?.let { kind -> CommentRef(kind, it.id) }
        }
        val recordingType = when (presentation.kind) {
            TakeKind.VOICE_COMMENT -> RecordingType.VOICECOMMENT
            TakeKind.VOICE_OVER -> RecordingType.VOICEOVER
            TakeKind.FEEDBACK -> RecordingType.FEEDBACK
        }
        // The take's ref is used as op id, recording and voiceover id alike. The wait below finds
        // the row by voiceRef(take.ref).
        val accepted = vt.postComment(
            CommentDraft(
                key = video,
                scope = threadScope,
                itemId = take.ref,
                operationId = take.ref,
                kind = DraftKind.VOICEOVER,
                anchorScope = AnchorScope.MOMENT,
                moment = ThreadMoment(anchor.cameraId, anchor.streamId, anchor.sourcePtsUs),
                text = presentation.caption,
                mentions = presentation.mentions,
                replyTo = reply,
                voiceoverId = take.ref,
                presentationKind = recordingType,
            ),
        )
        // Any other write result means nothing left, so there is no row to wait for.
        if (accepted !is CommentWrite.Queued && accepted !is CommentWrite.Saved) {
            return TakeReceipt.Failed
        }

        // The write left. Wait for this recording's row to turn LIVE or
        // terminal (FAILED/FROZEN/CONFLICT), at most WAIT_LIVE_MS.
        val settled = withTimeoutOrNull(WAIT_LIVE_MS) {
            // Suspends until some emission holds a row for this ref in a LIVE or terminal state.
            // SENDING keeps it waiting.
            vt.comments(video, threadScope).first { state ->
                (state.whole + state.timed).any {
                    it.ref == voiceRef(take.ref) &&
                        it.state in setOf(
                            RowState.LIVE, RowState.FAILED, RowState.FROZEN, RowState.CONFLICT,
                        )
                }
            }
        }
        val outcome = settled?.let { state ->
            (state.whole + state.timed).firstOrNull { it.ref == voiceRef(take.ref) }
        }
        val ref = ThreadRef("voiceover", take.ref)
        return when {
            // Null means no settling row showed up within WAIT_LIVE_MS. The first row for this ref
            // can also differ from the one that settled and still be SENDING. Both cases are
            // reported Queued.
            outcome == null || outcome.state == RowState.SENDING -> TakeReceipt.Queued(ref)
            outcome.state == RowState.LIVE ->
                if (presentationMatches(outcome, presentation)) TakeReceipt.Sent(ref)
                else TakeReceipt.Older(ref)
            else -> TakeReceipt.Failed
        }
    }

    override suspend fun drop(key: RunKey, ref: String) {
        val video = videoKey(key)
        val threadRef = voiceRef(ref)
        // A single snapshot of the thread. Rows still loading are not awaited.
        val known = vt.comments(video, threadScope).value
        // A row for this ref exists, so the take is not an unsent one.
        if ((known.whole + known.timed).any { it.ref == threadRef }) return
        // The scope read failed: its silence proves nothing either way.
        if (known.error != null) return
        // Without a lane the server can't be asked, which proves nothing either: the file is left alone.
        val lane = threadScope ?: return
        val located = vt.locate(video, lane, threadRef)
        // A null from locate counts as absence only if the scope still reports no error after the
        // probe.
        if (located != null || vt.comments(video, threadScope).value.error != null) {
            // The server knows this recording, or the probe could not tell:
            // the file is left alone.
            return
        }
        // Reached only when no row exists, the scope read is clean and locate found nothing. Only
        // then is the local file treated as an unsent take.
        voiceovers.discardUnsentThreaded(
            VoiceoverKey(key.riderId, key.clip.sessionId, key.clip.runId, ref),
        )
    }

    override suspend fun lookup(key: RunKey, ref: String): TakeLookup {
        val video = videoKey(key)
        val threadRef = voiceRef(ref)
        val state = vt.comments(video, threadScope).value
        val row = (state.whole + state.timed).firstOrNull { it.ref == threadRef }
        if (row != null && row.state == RowState.LIVE) {
            val item = row.item
            // The journal applies only if its take or recording is this ref. A journal for another
            // take is ignored.
            val draft = drafts.load(draftKey)?.takeIf {
                it.take?.ref == ref || it.recording == ref
            }
            if (draft != null) {
                // The journal's own take decides the nature; the posted item
                // only fills in when the journal holds none.
                val kind = draft.take?.kind
                    ?: (item?.body as? ItemBody.Voiceover)?.let {
                        when (it.recordingType) {
                            RecordingType.VOICECOMMENT -> TakeKind.VOICE_COMMENT
                            RecordingType.VOICEOVER -> TakeKind.VOICE_OVER
                            RecordingType.FEEDBACK -> TakeKind.FEEDBACK
                        }
                    }
                    ?: TakeKind.VOICE_COMMENT
                val desired = TakePresentation(
                    kind = kind,
                    caption = draft.text,
                    mentions = draft.sendMentionIds,
                    replyTo = draft.replyTo?.ref(),
                )
                if (!presentationMatches(row, desired)) {
                    // The posted item differs from the journal: hand back a
                    // take to edit it with, from the journal, the local
                    // voiceover or the posted item, in that order.
                    val held = draft.take
                        ?: voiceovers.voiceovers.value[key]?.firstOrNull { it.key.id == ref }?.let {
                            TakeResult(
                                ref = ref,
                                durationMs = it.durationMs,
                                kind = TakeKind.of(it.presentationKind) ?: TakeKind.VOICE_COMMENT,
                            )
                        }
                        ?: (item?.body as? ItemBody.Voiceover)?.let {
                            TakeResult(
                                ref = ref,
                                durationMs = it.durationMs,
                                kind = when (it.recordingType) {
                                    RecordingType.VOICECOMMENT -> TakeKind.VOICE_COMMENT
                                    RecordingType.VOICEOVER -> TakeKind.VOICE_OVER
                                    RecordingType.FEEDBACK -> TakeKind.FEEDBACK
                                },
                            )
                        }
                    // When no source yields a take, the posted values are reported as Sent even
                    // though they differ from the journal.
                    if (held != null) {
                        return TakeLookup.EditOwed(held)
                    }
                }
            }
            val body = item?.body as? ItemBody.Voiceover
            return TakeLookup.Sent(
                caption = body?.caption ?: "",
                mentions = item?.mentions?.map { it.deviceId } ?: emptyList(),
                replyTo = item?.replyTo?.let { ThreadRef(it.kind.wire, it.id) },
            )
        }
        val local = voiceovers.voiceovers.value[key]?.firstOrNull { it.key.id == ref }
        return when {
            // The local voiceover is not ready yet.
            local != null && local.state != RunVoiceoverState.READY -> TakeLookup.Finishing
            local != null -> TakeLookup.Held(
                TakeResult(
                    ref = ref,
                    durationMs = local.durationMs,
                    kind = TakeKind.of(local.presentationKind) ?: local.face?.let { TakeKind.FEEDBACK } ?: TakeKind.VOICE_COMMENT,
                ),
            )
            else -> TakeLookup.Gone
        }
    }
}
