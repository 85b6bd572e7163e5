package video.pose.app.ui.album.player.comments

import kotlinx.serialization.Serializable

@Serializable
data class ComposerDraft(
    val moment: ComposerMoment,

    val id: String = newDraftId(),

    val rev: Int = 0,

    val text: String = "",

    val mentions: List<ComposerMention> = emptyList(),

    val replyTo: ComposerReply? = null,

    val take: TakeResult? = null,

    val recording: String? = null,

    val discarded: String? = null,

    val drawing: String? = null,

    val operationId: String = newDraftId(),
) {

    val hasDrawing: Boolean get() = drawing != null

    /**
     * Whitespace-only text is not content; a take or drawing alone is.
     */
    val hasContent: Boolean get() = text.isNotBlank() || take != null || hasDrawing

    /**
     * Unlike holdsWork, a draft whose only value is discarded still counts here, so it is kept
     * though it holds no work.
     */
    val worthKeeping: Boolean get() = hasContent || recording != null || discarded != null

    val holdsWork: Boolean get() = hasContent || recording != null

    val mentionIds: List<String> get() = mentions.map { it.id }

    val sendMentions: List<ComposerMention> get() = mentionsInText(text, mentions)

    val sendMentionIds: List<String> get() = sendMentions.map { it.id }
}
