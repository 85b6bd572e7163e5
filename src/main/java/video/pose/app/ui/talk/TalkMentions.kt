package video.pose.app.ui.talk

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.theme.PoseColors
import java.text.Normalizer

/**
 * Pure @mention logic for the Talk composer, separated from the
 * Compose widgets so the draft-editing rules can be tested without a UI.
 *
 * A pure `@` (preceded by whitespace or at the start) opens the
 * popup; mid-word `@` is just text.
 */
object TalkMentions {

    /**
     * Merge one edit into [old].
     *
     * Deleting inside a chip, or the single space right after one,
     * first only selects the chip; repeating the delete while it is
     * selected removes it. Every other edit is located by common
     * prefix/suffix; chips it touches are dropped and their text is
     * replaced together with the edit.
     */
    fun applyEdit(old: MentionDraft, newText: String, selected: Int?): MentionEdit {
        if (newText == old.text) return MentionEdit(old, selected)
        val ot = old.text
        // minimal span the edit touched: common prefix + common suffix
        var p = 0
        val lim = minOf(ot.length, newText.length)
        while (p < lim && ot[p] == newText[p]) p++
        var s = 0
        // The bound lim - p keeps the suffix from overlapping the prefix. For old "aa" and new
        // "aaa", p = 2 and s stays 0, so the inserted "a" lands at 2.
        while (s < lim - p && ot[ot.length - 1 - s] == newText[newText.length - 1 - s]) s++
        val oe = ot.length - s // end of the span in old coordinates
        val inserted = newText.substring(p, newText.length - s) // replaces old [p, oe)
        // chips whose coverage intersects the edit span — an insertion
        // strictly inside a chip counts as touching it
        val touched = old.chips.filter { c ->
            if (p == oe) c.start < p && p < c.end else c.start < oe && c.end > p
        }
        // delete-adjacency: a single deleted space right after a chip
        val adjacentSpace = if (inserted.isEmpty() && oe - p == 1 && ot[p] == ' ')
            old.chips.firstOrNull { it.end == p } else null
        // touched chips the edit does not fully cover
        val stable = touched.filterNot { p <= it.start && oe >= it.end }
        if (inserted.isEmpty() &&
            ((stable.size == 1 && touched.size == 1) || (adjacentSpace != null))
        ) {
            val c = adjacentSpace ?: stable.single()
            // The first delete only selects the chip. The old draft comes back unchanged and the
            // edited text is discarded.
            if (selected != c.start) return MentionEdit(old, c.start)
            // the chip is already selected: delete it whole, together
            // with the trailing space for a space-adjacency removal
            val line = remove(old, c.start, if (adjacentSpace != null) oe else c.end)
            return MentionEdit(line, null, c.start)
        }
        // widen the replaced span to cover every touched chip
        val ws = minOf(p, touched.minOfOrNull { it.start } ?: p)
        val we = maxOf(oe, touched.maxOfOrNull { it.end } ?: oe)
        // merge everything else verbatim; chips after the edit shift
        // by the length delta, touched chips are dropped
        val neu = ot.substring(0, ws) + inserted + ot.substring(we)
        // The shift is the length change of the widened span. Replacing a 4-char span with "xy"
        // gives -2, so a chip at 10 moves to 8.
        val shift = inserted.length - (we - ws)
        val chips = old.chips.filterNot { it in touched }
            .map { if (it.start >= we) it.copy(start = it.start + shift, end = it.end + shift) else it }
        // The third value is the caret, placed just after the inserted text.
        return MentionEdit(MentionDraft(neu, chips), null, ws + inserted.length)
    }

    private fun remove(draft: MentionDraft, start: Int, end: Int): MentionDraft {
        val text = draft.text.removeRange(start, end)
        val chips = draft.chips.filter { it.end <= start || it.start >= end }
            .map {
                if (it.start >= end) it.copy(start = it.start - (end - start), end = it.end - (end - start)) else it
            }
        return MentionDraft(text, chips)
    }

    /**
     * Caret inside a chip is illegal: move it to the nearer edge.
     * Edges stay legal to rest on.
     */
    fun snapCaret(draft: MentionDraft, caret: Int): Int {
        val c = draft.chips.firstOrNull { caret > it.start && caret < it.end } ?: return caret
        // A tie goes to the end edge. For chip [3, 7) and caret 5, both distances are 2, so the
        // caret moves to 7.
        return if (caret - c.start < c.end - caret) c.start else c.end
    }

    /**
     * The autocomplete query at [caret]: text after a pure `@` that
     * opened it (the `@` is at index [Pair.first]). null — no popup.
     */
    fun query(draft: MentionDraft, caret: Int): Pair<Int, String>? {
        // At caret 0 there is no text behind the caret to scan.
        if (caret <= 0 || caret > draft.text.length) return null
        var i = caret - 1
        while (i >= 0) {
            val c = draft.text[i]
            if (c == '@') break
            if (c.isWhitespace()) return null // no mention can span whitespace
            i--
        }
        if (i < 0) return null
        // An `@` at index 0 counts as pure.
        if (i > 0 && !draft.text[i - 1].isWhitespace()) return null // mid-word @
        if (draft.chips.any { i >= it.start && i < it.end }) return null // @ in a chip
        return Pair(i, draft.text.substring(i + 1, caret))
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks. Dropping
     * NON_SPACING_MARK leaves the base, so "É" folds to "e".
     */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .filter { java.lang.Character.getType(it) != java.lang.Character.NON_SPACING_MARK.toInt() }
            .lowercase()

    /**
     * Autocomplete candidates: non-self members minus already-chipped
     * devices, narrowed by a case/diacritic-insensitive [query] —
     * prefix matches first, then inner matches. Capped at [limit].
     */
    fun matches(
        query: String,
        members: List<TalkMember>,
        draft: MentionDraft,
        limit: Int = 8,
    ): List<TalkMember> {
        // An empty query is a prefix of every name, so all candidates come back in member order.
        val q = fold(query)
        val used = draft.chips.map { it.device }.toSet()
        val all = members.filter { !it.self && it.device !in used }
        val prefix = all.map { it to fold(talkMemberName(it)) }
            .filter { (_, n) -> n.startsWith(q) }
        // Prefix matches are excluded here, so no member appears twice.
        val substring = all.map { it to fold(talkMemberName(it)) }
            .filter { (_, n) -> !n.startsWith(q) && n.contains(q) }
        return (prefix + substring).map { it.first }.take(limit)
    }

    /**
     * Commit a pick: `@name ` replaces [replace] (the typed span), or
     * is appended when no span is given. An append right after a
     * non-whitespace character gets a separating space first. Returns
     * null when the device is already chipped or the draft already
     * holds 8 chips.
     */
    fun insert(draft: MentionDraft, member: TalkMember, replace: IntRange? = null): MentionDraft? {
        if (draft.chips.any { it.device == member.device }) return null
        if (draft.chips.size >= 8) return null
        val label = "@" + talkMemberName(member)
        // `until` at the end gives first = length and last = length - 1. So r.last + 1 equals
        // r.first, and nothing after is cut.
        val r = replace ?: (draft.text.length until draft.text.length)
        val lead = if (replace == null && r.first > 0 && !draft.text[r.first - 1].isWhitespace()) " " else ""
        val token = lead + label + " "
        // An IntRange is inclusive, so r.last + 1 is the exclusive end of the replaced span.
        val neu = draft.text.substring(0, r.first) + token + draft.text.substring(r.last + 1)
        val shift = token.length - (r.last + 1 - r.first)
        val chips = draft.chips
            .map { if (it.start >= r.last + 1) it.copy(start = it.start + shift, end = it.end + shift) else it }
            .plus(MentionChip(r.first + lead.length, r.first + lead.length + label.length, member.device))
            .sortedBy { it.start }
        return MentionDraft(neu, chips)
    }

    /** Highlights the chips in the composer; the selected chip gets its own background. */
    fun transformation(chips: List<MentionChip>, selected: Int?, colors: PoseColors): VisualTransformation =
        VisualTransformation { text ->
            val b = AnnotatedString.Builder()
            b.append(text.text)
            for (c in chips) {
                // Style ranges must lie within the shown text, so chips reaching past it are
                // skipped.
                if (c.end > text.length) continue
                b.addStyle(
                    SpanStyle(
                        color = TalkMentionColors.chipText(colors),
                        background = if (selected == c.start) TalkMentionColors.chipSelectedBg(colors)
                        else TalkMentionColors.chipBg(colors),
                    ),
                    c.start, c.end,
                )
            }
            // Identity mapping holds because only styles are added and the text is unchanged.
            TransformedText(b.toAnnotatedString(), OffsetMapping.Identity)
        }

    /**
     * Message-side render: each mention token becomes plain `@name`
     * text (`@?` for an unknown device) and gets a [Pill] over its
     * position, flagged when it names the local device.
     */
    data class Pill(val start: Int, val end: Int, val device: String, val me: Boolean)
    data class Rendered(val text: String, val pills: List<Pill>)

    fun render(text: String, selfId: String, nameOf: (String) -> String?): Rendered {
        val out = StringBuilder()
        val pills = ArrayList<Pill>()
        var at = 0
        for (m in ChatEnvelope.MENTION_TOKEN.findAll(text)) {
            // The copied end index is exclusive, so the token itself is not copied.
            out.append(text, at, m.range.first)
            val dev = m.groupValues[1]
            // Pill offsets are in the output text, because names change the length relative to the
            // input.
            val start = out.length
            out.append('@').append(nameOf(dev) ?: "?")
            pills.add(Pill(start, out.length, dev, dev == selfId))
            // Copying resumes just past the token.
            at = m.range.last + 1
        }
        out.append(text, at, text.length)
        return Rendered(out.toString(), pills)
    }

    /** Whether a row mentions the local device. */
    fun mentionsMe(row: TalkRow, selfId: String): Boolean =
        selfId.isNotEmpty() && row.mentions.contains(selfId)

    /** Pill styling resolved against the theme colours. */
    fun pillStyle(me: Boolean, colors: PoseColors): SpanStyle =
        if (me) SpanStyle(
            color = TalkMentionColors.meText(colors),
            fontWeight = FontWeight.Bold,
            background = TalkMentionColors.meBg(colors),
        ) else SpanStyle(
            color = TalkMentionColors.pillText(colors),
            fontWeight = FontWeight.SemiBold,
            background = TalkMentionColors.pillBg(colors),
        )
}
