package video.pose.app.ui.talk

import video.pose.app.chat.ChatEnvelope

/**
 * A conversation draft where each `@{device}` mention is shown as a chip. The draft text
 * keeps the chip's label as plain text; the chips mark which of those ranges is a mention
 * and which device it names.
 */
data class MentionDraft(val text: String, val chips: List<MentionChip> = emptyList()) {

    /** The draft as a token string: chip labels become `@{device}` again. */
    fun tokens(): String {
        val sb = StringBuilder()
        var at = 0
        // Chips are expected in range and not overlapping; otherwise the append between them
        // throws.
        for (c in chips.sortedBy { it.start }) {
            // Example: text "hi @Ann x" with chip (3, 7, "d1") gives "hi @{d1} x".
            sb.append(text, at, c.start).append("@{").append(c.device).append('}')
            at = c.end
        }
        return sb.append(text, at, text.length).toString()
    }

    /** Distinct target device ids, in order of first mention. */
    fun devices(): List<String> = chips.sortedBy { it.start }.map { it.device }.distinct()

    /** Whether the draft has any words besides whitespace and mentions. */
    fun hasWords(): Boolean {
        var at = 0
        for (c in chips.sortedBy { it.start }) {
            // Only the gaps between chips are checked, so text made of mentions alone has no
            // words.
            if (text.substring(at, c.start).isNotBlank()) return true
            at = c.end
        }
        return text.substring(at).isNotBlank()
    }

    /** The chip whose label starts at [start], if any. */
    fun chipAt(start: Int): MentionChip? = chips.firstOrNull { it.start == start }

    companion object {
        /** Parse a token string: each `@{id}` becomes `@label` text plus a chip over it; [nameOf] supplies the label. */
        fun parse(tokens: String, nameOf: (String) -> String?): MentionDraft {
            val sb = StringBuilder()
            val chips = mutableListOf<MentionChip>()
            var at = 0
            for (m in ChatEnvelope.MENTION_TOKEN.findAll(tokens)) {
                sb.append(tokens, at, m.range.first)
                val device = m.groupValues[1]
                // The start is taken before '@', so the chip covers "@label"; an unknown device
                // shows as "@?".
                val start = sb.length
                sb.append('@').append(nameOf(device) ?: "?")
                chips.add(MentionChip(start, sb.length, device))
                // The match range is inclusive, so copying resumes one past its last character.
                at = m.range.last + 1
            }
            sb.append(tokens, at, tokens.length)
            return MentionDraft(sb.toString(), chips)
        }
    }
}
