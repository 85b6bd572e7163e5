/*
 * Immutable value holding a comment's video key, ids, moment and text; kind defaults to "mark",
 * scope to MOMENT, and mentions, reply, drawing and voiceover to none.
 */
package video.pose.app.ui.album.player.comments

import video.pose.app.album.MarkDrawing

data class CommentDraft(
    val key: VideoKey,
    val itemId: String,
    val operationId: String,
    val kind: String = "mark",
    val anchorScope: AnchorScope = AnchorScope.MOMENT,
    val moment: ThreadMoment,
    val text: String,
    val mentions: List<String> = emptyList(),
    val replyTo: ThreadRef? = null,
    val drawing: MarkDrawing? = null,
    val voiceoverId: String? = null,
)
