package video.pose.app.ui.album.player.comments

import video.pose.app.album.MarkDrawing
import video.pose.app.album.VoiceoverKey

/**
 * One row of the comment panel.
 */
data class CommentItem(
    val id: String,
    val kind: CommentKind,
    val anchor: CommentAnchor,
    val author: String,
    val authorAccountId: String?,
    val createdAtMs: Long,
    val text: String?,
    val durationMs: Long? = null,
    val drawing: MarkDrawing? = null,
    val voiceover: VoiceoverKey? = null,
    val cameraId: String,
    val streamId: String? = null,
    val moment: ThreadMoment? = null,
    val unread: Boolean = false,
    val state: CommentRowState = CommentRowState.LIVE,
    /** Non-null for a recorded take. */
    val recordingType: RecordingType? = null,
    val ref: ThreadRef? = null,
    val source: CommentSource? = null,
    val retryable: Boolean = false,
    val replyTo: ThreadRef? = null,
) {
    /** True when the row has a [RecordingType]. */
    val recordedTake: Boolean get() = recordingType != null

    /** True when the row's state is [CommentRowState.LIVE]. */
    val live: Boolean get() = state == CommentRowState.LIVE

    /** True for the kinds that carry audio. */
    val hasAudio: Boolean
        get() = kind == CommentKind.VOICE_NOTE || kind == CommentKind.VOICE_OVER || kind == CommentKind.FEEDBACK_VIDEO
}
