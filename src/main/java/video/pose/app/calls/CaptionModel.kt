package video.pose.app.calls

import video.pose.core.i18n.Langs

/**
 * Displayed caption state.
 * A speaker's updates REPLACE their previous line; each line survives [LINE_MS] and only the
 * [MAX_LINES] most recently spoken lines stack.
 */
class CaptionModel {
    private class Slot(val uid: Long, var name: String, var sentence: Long) {
        var originalFinal = false
        /** Highest update sequence accepted for this sentence — orders the translation stream. */
        var textTs: Long = 0L
        var updatedAt = 0L
        /** Recognized culture of the current sentence — taken from the latest message that names one. */
        var culture = ""
        /** Original-language text of the current sentence — assembled from original-bearing messages only. */
        var original = ""
        /** Correction entry for this sentence; it takes precedence over the live text. */
        var fixed: TranscriptEntry? = null
        /** key → (text, final): translations of the current sentence by base language. */
        val translated = HashMap<String, Pair<String, Boolean>>()
    }
    /**
     * One slot per speaker, ordered by last accepted message, oldest first.
     */
    private val slots = ArrayList<Slot>()

    /**
     * Applies a wire message, with a `textTs` guard: a message carrying an older sequence of its
     * sentence than the one kept is stale.
     */
    fun accept(m: CaptionMessage, name: String, at: Long) {
        val slot = slots.firstOrNull { it.uid == m.uid }
        if (slot != null && m.sentenceId < slot.sentence) return
        // A textTs of 0 means unsequenced and always passes; e.g. with 7 kept, an incoming 5 is
        // dropped while an incoming 0 applies.
        if (slot != null && m.sentenceId == slot.sentence && m.textTs != 0L && m.textTs < slot.textTs) return
        // Same sentence: move the slot to the end, because list order is recency and the window
        // keeps the last MAX_LINES. A newer sentence starts a fresh slot, dropping its original,
        // translations and correction.
        val current = if (slot != null && m.sentenceId <= slot.sentence) {
            slots.remove(slot)
            slots.add(slot)
            slot
        } else {
            slot?.let { slots.remove(it) }
            Slot(m.uid, name, m.sentenceId).also { slots.add(it) }
        }
        current.name = name
        current.updatedAt = at
        if (m.textTs > current.textTs) current.textTs = m.textTs
        // Messages without a culture keep the one already known.
        if (m.culture.isNotEmpty()) current.culture = m.culture
        // A partial original arriving after a final one is ignored; a final one always replaces
        // what is kept.
        if (m.hasOriginal && (!current.originalFinal || m.originalFinal)) {
            current.original = m.original
            current.originalFinal = m.originalFinal
        }
        for (t in m.translations) {
            val key = Langs.baseOf(t.lang)
            val cur = current.translated[key]
            // Never-downgrade: a final translation survives the partial ones arriving after it —
            // until a newer sentence replaces the slot.
            if (t.text.isNotEmpty() && (cur == null || !cur.second || t.final)) {
                current.translated[key] = t.text to t.final
            }
        }
    }

    /** Stores a livestream correction; true when the caption line must re-render. */
    fun applyCorrected(entry: TranscriptEntry, at: Long): Boolean {
        val slot = slots.firstOrNull {
            // Only the speaker's current sentence matches, so a correction for an earlier sentence
            // returns false.
            it.uid == entry.uid && "${it.uid}:${it.sentence}" == entry.id
        } ?: return false
        // Tentative entries and a repeat of the stored entry cause no re-render.
        if (entry.state == EntryState.TENTATIVE || slot.fixed == entry) return false
        slot.fixed = entry
        slot.updatedAt = at
        return true
    }

    /** The live caption window: at most [MAX_LINES] lines younger than [LINE_MS], oldest first —
     *  [CaptionMode.ORIGINAL] when [showOriginal], otherwise [CaptionMode.TRANSLATION]. */
    fun lines(now: Long, mine: String, showOriginal: Boolean): List<CaptionLine> =
        lines(now, mine, if (showOriginal) CaptionMode.ORIGINAL else CaptionMode.TRANSLATION)

    /**
     * As [lines], but following the [mode] pipeline ([CaptionTexts]).
     *
     * [mine] is the viewer's language: a translation into it is used only when the speaker's
     * culture differs from it.
     */
    fun lines(now: Long, mine: String, mode: CaptionMode): List<CaptionLine> = slots
        .filter { now - it.updatedAt < LINE_MS }
        .takeLast(MAX_LINES)
        .mapNotNull { slot ->
            val fixed = slot.fixed
            // A correction's translations replace the live map wholesale rather than merging with
            // it.
            val tr = fixed?.tr ?: slot.translated.mapValues { it.value.first }
            val original = (fixed?.text ?: slot.original).ifBlank { null }
            val culture = fixed?.lang?.ifEmpty { null } ?: slot.culture
            // A translation into the viewer's own language of speech already in that language is ignored.
            val translated = tr[Langs.baseOf(mine)]?.takeIf {
                it.isNotBlank() && Langs.baseOf(culture) != Langs.baseOf(mine)
            }
            val content = when {
                original != null -> CaptionTexts.of(original, culture, tr, mine, mode)
                // Before any original arrives, a usable translation is shown alone, except in
                // ORIGINAL mode.
                mode != CaptionMode.ORIGINAL && translated != null -> CaptionText(translated, translated = true)
                else -> null
            } ?: return@mapNotNull null
            CaptionLine(
                slot.uid, slot.name, content.primary,
                original = !content.translated,
                secondary = content.secondary,
                corrected = fixed != null,
            )
        }

    /** When the earliest displayed line expires; null when no line is shown. */
    fun nextExpiry(now: Long): Long? = slots
        .filter { now - it.updatedAt < LINE_MS }
        .takeLast(MAX_LINES)
        .map { it.updatedAt + LINE_MS }
        .minOrNull()

    fun clear() = slots.clear()

    companion object {
        // A line updated at 10000 stays visible while now is below 16000.
        const val LINE_MS = 6000L
        const val MAX_LINES = 2
    }
}
