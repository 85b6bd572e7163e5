/*
 * Turns the run's marks and voiceovers into a thread-comment backend. comments hands out one
 * cached StateFlow per VideoKey, combining both live lists through interimState. current and
 * source read the latest snapshots synchronously. Every write first resolves its ThreadRef through
 * source, so only listed, live rows are edited, deleted, moved or re-transcribed. Results are
 * delegated to marks or voiceovers and reported as CommentWrite values, while markSeen and
 * loadOlder do nothing.
 */
package video.pose.app.ui.album.player.comments

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.RunMarkEditResult
import video.pose.app.album.RunMarks
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey

/**
 * Thread comments backed by the run-local marks and voiceovers.
 *
 * - only moment-anchored marks can be posted and have their text edited, with the
 *   [RunMarkEditResult] mapped onto a [CommentWrite],
 * - marks are deleted through `remove` on the marks, voiceovers through `remove` on the
 *   voiceovers by their [VoiceoverKey],
 * - nothing can be moved ([canMove] is false); a move onto another angle reports the mismatch,
 * - re-transcription reruns mark audio or a playable voiceover through [retranscribeVoiceover].
 */
class InterimVideoComments(
    private val marks: RunMarks,
    private val voiceovers: RunVoiceovers,
    private val coroutineScope: CoroutineScope,
    private val placement: CommentPlacement = NoCommentPlacement,
    private val names: CommentNames = CommentNames { creator, _ -> creator },
    /** Reruns transcription of a voiceover; null when voiceovers can't be re-transcribed. */
    private val retranscribeVoiceover: ((VoiceoverKey) -> Unit)? = null,
) : VideoComments, CommentRetranscriber, CommentCapabilities {
    // Comments can't be moved.
    override val canMove: Boolean = false

    // Holds one flow per VideoKey for this object's lifetime. When first calls race, getOrPut on a
    // ConcurrentMap may build more than one flow, but every caller gets the single stored one.
    private val flows = ConcurrentHashMap<VideoKey, StateFlow<CommentsState>>()

    // The scope argument is not used and the cache is keyed by key alone, so all scopes for a key
    // share one flow.
    override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> =
        flows.getOrPut(key) {
            // Only key.run selects the lists, so keys that differ in other fields get separate
            // cache entries over the same data.
            val run = key.run
            // The flow re-emits whenever either source emits. Its initial value is computed from
            // the current snapshots, so a new subscriber sees rows at once. WhileSubscribed(5_000)
            // keeps collecting for five seconds after the last subscriber leaves.
            combine(marks.marks, voiceovers.voiceovers) { runMarks, runTakes ->
                interimState(runMarks[run].orEmpty(), runTakes[run].orEmpty(), placement, names)
            }.stateIn(
                coroutineScope,
                SharingStarted.WhileSubscribed(5_000),
                interimState(
                    marks.marks.value[run].orEmpty(),
                    voiceovers.voiceovers.value[run].orEmpty(),
                    placement,
                    names,
                ),
            )
        }

    // Uses the same mapping as the flow but on the values right now, so moveComment and locate
    // don't depend on anyone collecting.
    private fun current(key: VideoKey): CommentsState = interimState(
        marks.marks.value[key.run].orEmpty(),
        voiceovers.voiceovers.value[key.run].orEmpty(),
        placement,
        names,
    )

    /** The model object behind a ref, or null when it isn't a listed, live one. */
    private fun source(key: VideoKey, ref: ThreadRef): CommentSource? {
        val run = key.run
        // Only the kinds "mark" and "voiceover" resolve; any other kind gives null, which every
        // caller turns into Unsupported or false.
        return when (ref.kind) {
            // Read from the current lists, so only what is live right now resolves.
            "mark" -> marks.marks.value[run]
                ?.firstOrNull { it.id == ref.id && it.markListed() && it.markState() == CommentRowState.LIVE }
                ?.let { CommentSource.Mark(it) }
            "voiceover" -> voiceovers.voiceovers.value[run]
                ?.firstOrNull {
                    it.key.id == ref.id && it.takeListed() && it.takeState() == CommentRowState.LIVE
                }
                ?.let { CommentSource.Voiceover(it) }
            else -> null
        }
    }

    // Only a moment-anchored mark draft is accepted. For example, a "voiceover" draft, or any
    // draft while marks is the EmptyRunMarks instance (checked by identity), returns Unsupported.
    override suspend fun postComment(draft: CommentDraft): CommentWrite =
        if (marks === EmptyRunMarks ||
            draft.kind != "mark" ||
            draft.anchorScope != AnchorScope.MOMENT
        ) {
            CommentWrite.Unsupported
        } else {
            // The moment supplies camera, stream and source timestamp, and the id returned by
            // marks.add becomes the new ref's id.
            val moment = draft.moment
            CommentWrite.Ok(
                ThreadRef(
                    "mark",
                    marks.add(
                        run = draft.key.run.clip,
                        riderId = draft.key.riderId,
                        cameraId = moment.cameraId,
                        streamId = moment.streamId,
                        sourcePtsUs = moment.sourcePtsUs,
                        text = draft.text,
                        drawing = draft.drawing,
                    ),
                ),
            )
        }

    override suspend fun editComment(
        key: VideoKey,
        ref: ThreadRef,
        text: String?,
        mentions: List<String>?,
        replyTo: ThreadRef?,
    ): CommentWrite {
        // A null text means there is nothing to change, so it is refused; mentions and replyTo are
        // not used. The source check refuses marks that are hidden or not live.
        if (ref.kind != "mark" || text == null || source(key, ref) == null) {
            return CommentWrite.Unsupported
        }
        return when (
            val result = marks.editText(
                run = key.run.clip,
                riderId = key.riderId,
                markId = ref.id,
                text = text,
            )
        ) {
            is RunMarkEditResult.Saved -> CommentWrite.Ok(ref)
            is RunMarkEditResult.Pending -> CommentWrite.Pending
            is RunMarkEditResult.Conflict -> CommentWrite.Conflict(result.currentText)
            // Both size and validity failures collapse into Invalid, while Unavailable is reported
            // as Unsupported.
            RunMarkEditResult.TooLarge,
            RunMarkEditResult.Invalid,
            -> CommentWrite.Invalid
            RunMarkEditResult.Unavailable -> CommentWrite.Unsupported
        }
    }

    override suspend fun moveComment(
        key: VideoKey,
        ref: ThreadRef,
        moment: ThreadMoment,
    ): CommentWrite {
        if (source(key, ref) !is CommentSource.Mark) return CommentWrite.Unsupported
        // The row comes from a fresh snapshot, so a mark that resolved but has no row returns
        // Unsupported.
        val item = current(key).items.firstOrNull { it.ref == ref } ?: return CommentWrite.Unsupported
        // Passing canMove = false means no target is accepted. Only an angle refusal is turned
        // into AngleMismatch, using the check's camera id or else the item's own; any other
        // outcome is Unsupported.
        val check = moveEligibility(item, moment, canMove = false)
        return if (check is MoveCheck.Refused && check.reason == MoveRefusal.ANGLE) {
            CommentWrite.AngleMismatch(requiredCameraId = check.cameraId ?: item.cameraId)
        } else {
            CommentWrite.Unsupported
        }
    }

    override suspend fun deleteComment(key: VideoKey, ref: ThreadRef): CommentWrite {
        // Both remove paths report Pending rather than Ok, and an unresolved ref reports
        // Unsupported.
        when (val source = source(key, ref)) {
            is CommentSource.Mark -> marks.remove(
                run = key.run.clip,
                riderId = key.riderId,
                markId = source.mark.id,
            )
            is CommentSource.Voiceover -> voiceovers.remove(source.voiceover.key)
            null -> return CommentWrite.Unsupported
        }
        return CommentWrite.Pending
    }

    override fun markSeen(key: VideoKey, refs: List<ThreadRef>) = Unit

    // Only a LIVE row matches, so a ref to a deleted or pending row gives null.
    override suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow? =
        current(key).rows.firstOrNull { it.ref == ref && it.state == CommentRowState.LIVE }

    override fun loadOlder(key: VideoKey, section: String) = Unit

    // Reads the item's stored source without resolving it again. A mark needs audio, and a
    // voiceover needs both the callback and a playable take.
    override fun canRetranscribe(item: CommentItem): Boolean = when (val source = item.source) {
        is CommentSource.Mark -> source.mark.audio != null
        is CommentSource.Voiceover ->
            retranscribeVoiceover != null && source.voiceover.playable
        null -> false
    }

    override suspend fun retranscribe(key: VideoKey, item: CommentItem): Boolean {
        // The ref is resolved again, so an item whose row is no longer live, or which has no ref,
        // returns false.
        when (val source = item.ref?.let { source(key, it) }) {
            is CommentSource.Mark -> return source.mark.audio != null &&
                marks.rerunSpeech(
                    run = key.run.clip,
                    riderId = key.riderId,
                    markId = source.mark.id,
                    reason = UUID.randomUUID().toString(),
                ) != null
            is CommentSource.Voiceover -> {
                // Returns true as soon as the callback is invoked, without waiting for a
                // transcription result.
                val rerun = retranscribeVoiceover ?: return false
                rerun(source.voiceover.key)
                return true
            }
            null -> return false
        }
    }
}
