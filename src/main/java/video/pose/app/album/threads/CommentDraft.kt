package video.pose.app.album.threads

import video.pose.app.ui.album.player.comments.ThreadMoment
import video.pose.app.speech.SpeechPrincipal

/** Transient comment draft, identified by [operationId]. */
data class CommentDraft(
    val key: VideoKey,
    /** Lane the draft posts into; may be null. */
    val scope: ThreadScope?,
    val itemId: String,
    val operationId: String,
    val kind: DraftKind,
    val anchorScope: AnchorScope,
    val moment: ThreadMoment,
    val text: String = "",
    val mentions: List<String> = emptyList(),
    val replyTo: ThreadRef? = null,
    val drawing: String? = null,
    val voiceoverId: String? = null,
    /** Optional presentation kind; null is plain. */
    val presentationKind: RecordingType? = null,
    /** Speech principal tied to this draft, if any. */
    val principal: SpeechPrincipal? = null,
)
