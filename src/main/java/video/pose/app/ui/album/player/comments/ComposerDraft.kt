package video.pose.app.ui.album.player.comments

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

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

internal fun newDraftId(): String = java.util.UUID.randomUUID().toString()

/** An empty draft anchored at [moment]. */
internal fun emptyDraft(moment: ComposerMoment) = ComposerDraft(moment)

/** The stored draft when it holds anything worth keeping (with [replyTo] when given), else a fresh one at [paused]. */
internal fun openDraft(stored: ComposerDraft?, paused: ComposerMoment, replyTo: ComposerReply?): ComposerDraft =
    stored?.takeIf { it.worthKeeping }?.let { if (replyTo != null) it.copy(replyTo = replyTo) else it }
        ?: emptyDraft(paused).copy(replyTo = replyTo)

/** Where [m]'s `@name` stands in [text] now: its own offset, else the first occurrence; null once it is gone. */
private fun placed(m: ComposerMention, text: String): ComposerMention? {
    val token = "@" + m.name
    if (m.at >= 0 && text.startsWith(token, m.at)) return m
    val at = text.indexOf(token)
    return if (at < 0) null else m.copy(at = at)
}

/** The [mentions] whose `@name` still stands in [text]. */
internal fun mentionsInText(text: String, mentions: List<ComposerMention>): List<ComposerMention> =
    mentions.filter { m -> if (m.at >= 0) text.startsWith("@" + m.name, m.at) else text.contains("@" + m.name) }

/** The draft with [value] as its text; mentions follow their names through the edit. */
@Suppress("UNUSED_PARAMETER")
internal fun ComposerDraft.editText(value: String, caret: Int?): ComposerDraft =
    copy(text = value, mentions = mentions.mapNotNull { placed(it, value) })

/** The draft with [text] (which holds the new mention's name) and [mention] added. */
@Suppress("UNUSED_PARAMETER")
internal fun ComposerDraft.addMention(mention: ComposerMention, text: String, caret: Int?): ComposerDraft =
    copy(text = text, mentions = mentions.filter { it.id != mention.id }.mapNotNull { placed(it, text) } + mention)

internal fun ComposerDraft.attachTake(take: TakeResult) = copy(take = take)

internal fun ComposerDraft.detachTake() = copy(take = null)

internal fun ComposerDraft.attachDrawing(strokes: String?) = copy(drawing = strokes)

internal fun ComposerDraft.removeDrawing() = copy(drawing = null)

/** Whether a sent comment's [caption], [mentions] and [replyTo] are what [d] would send. */
internal fun sentMatches(d: ComposerDraft, caption: String, mentions: List<String>, replyTo: ThreadRef?): Boolean =
    d.text.trim() == caption.trim() && d.sendMentionIds == mentions && d.replyTo?.ref() == replyTo

/**
 * What remains of [current] once [submitted] was sent: another draft stays as it is; text typed
 * since the send starts a new draft at the same moment; otherwise nothing is left.
 */
internal fun settleSent(current: ComposerDraft?, submitted: ComposerDraft): ComposerDraft? {
    if (current == null || current.id != submitted.id) return current
    if (current.text.trim() == submitted.text.trim()) return null
    return emptyDraft(current.moment).copy(text = current.text, mentions = current.mentions)
}

/** An open drawing step: the draft's storage [key], the [draft] it began on and whether the [editor] was open. */
@Serializable
data class DrawTransaction(val key: String, val draft: ComposerDraft, val editor: Boolean) {
    /** The saved-state form, read back by [decode]. */
    fun encode(): String = Json.encodeToString(serializer(), this)

    companion object {
        fun decode(saved: String?): DrawTransaction? =
            saved?.takeIf { it.isNotEmpty() }?.let { runCatching { Json.decodeFromString(serializer(), it) }.getOrNull() }
    }
}
