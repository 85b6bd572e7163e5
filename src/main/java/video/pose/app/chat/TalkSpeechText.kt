/*
 * Turns chat text into a short string for speech synthesis. prepare removes mention tokens, limits
 * the input to MAX_INPUT_CODE_POINTS, then runs sanitize, URL replacement, whitespace and
 * punctuation collapsing, and finally cap. Every step walks the text by Unicode code point, so
 * surrogate pairs are never split. Whether the text counts as Chinese is decided once, on the
 * truncated source, and that choice sets both the spoken link placeholder and the Prepared flag.
 */
package video.pose.app.chat

object TalkSpeechText {
    /**
     * Upper bound on spoken length; cap prefers to cut at a space or sentence end found at or
     * after BOUNDARY_FLOOR code points.
     */
    const val MAX_CODE_POINTS = 150
    /**
     * Bounds the work done on very long messages before any other scanning.
     */
    const val MAX_INPUT_CODE_POINTS = 4_096
    const val BOUNDARY_FLOOR = 100

    /**
     * chinese reflects CJK found in the truncated source, even if sanitize or cap removes it
     * later.
     */
    data class Prepared(val spoken: String, val chinese: Boolean) {
        val isEmpty: Boolean get() = spoken.isEmpty()
    }

    fun prepare(raw: String): Prepared {
        // The mention token is removed before truncation, so it does not use up the input budget.
        val source = head(raw.replace(ChatEnvelope.MENTION_TOKEN, ""), MAX_INPUT_CODE_POINTS)
        val chinese = hasCjk(source)
        val replacement = if (chinese) "链接" else "link"

        val cleaned = sanitize(source)
            // Links are spoken as a placeholder; trailing punctuation is kept.
            .replace(URL) { match ->
                val (url, suffix) = splitPunctuation(match.value)
                replacement + suffix
            }
            .let(::collapseWhitespace)
            .let(::collapsePunctuation)
            .let(::collapseWhitespace)
        return Prepared(cap(cleaned), chinese)
    }

    /**
     * Stops at the first code point in a CJK block, so a single full-width symbol or ideographic
     * space is enough to return true.
     */
    fun hasCjk(text: String): Boolean {
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            if (isCjk(codePoint)) return true
            index += Character.charCount(codePoint)
        }
        return false
    }

    /**
     * Covers the Unicode blocks for CJK radicals, symbols and punctuation, kana, strokes, unified
     * and compatibility ideographs, half- and full-width forms, and supplementary ideographs.
     */
    private fun isCjk(codePoint: Int): Boolean =
        codePoint in 0x2E80..0x2EFF ||
            codePoint in 0x3000..0x303F ||
            codePoint in 0x3040..0x30FF ||
            codePoint in 0x31C0..0x31EF ||
            codePoint in 0x3400..0x4DBF ||
            codePoint in 0x4E00..0x9FFF ||
            codePoint in 0xF900..0xFAFF ||
            codePoint in 0xFF00..0xFFEF ||
            codePoint in 0x20000..0x2FA1F

    /**
     * Removes lone surrogates, noncharacters, emoji parts and format marks; whitespace-like
     * controls become a space for collapseWhitespace to merge later.
     */
    private fun sanitize(text: String): String {
        val out = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val width = Character.charCount(codePoint)
            index += width

            // codePointAt returns an unpaired surrogate as a single char, and that char is dropped
            // here.
            if (width == 1 && Character.isSurrogate(codePoint.toChar())) continue

            if (isNoncharacter(codePoint)) continue
            // A keycap mark is dropped together with the key it encloses.
            if (codePoint == 0x20E3) {
                // The variation selector between key and mark has already been skipped by isEmoji,
                // so the key is the last char in out and the whole keycap disappears.
                if (out.lastOrNull().let { it == '#' || it == '*' || it in '0'..'9' }) {
                    out.deleteCharAt(out.length - 1)
                }
                continue
            }
            if (isEmoji(codePoint)) continue
            when {
                // Zero-width space is itself a format character, so it must be tested before the
                // FORMAT branch to become a word break instead of vanishing.
                codePoint == 0x200B -> out.append(' ')
                Character.getType(codePoint) == Character.FORMAT.toInt() -> Unit
                // Controls such as tab or newline become a space; other controls are dropped.
                Character.getType(codePoint) == Character.CONTROL.toInt() ->
                    if (isSpaced(codePoint)) out.append(' ')
                else -> out.appendCodePoint(codePoint)
            }
        }
        return out.toString()
    }

    /**
     * Matches the contiguous noncharacter range and the last two code points of every plane.
     */
    private fun isNoncharacter(codePoint: Int): Boolean =
        codePoint in 0xFDD0..0xFDEF ||
            codePoint and 0xffff == 0xfffe ||
            codePoint and 0xffff == 0xffff

    /**
     * Besides emoji blocks, this drops joiners, variation selectors and tag characters, so emoji
     * sequences leave no stray parts.
     */
    private fun isEmoji(codePoint: Int): Boolean =
        codePoint == 0x200D ||
            codePoint == 0xFE0E ||
            codePoint == 0xFE0F ||
            codePoint in 0xE0020..0xE007F ||
            codePoint in 0x2600..0x27BF ||
            codePoint in 0x2B00..0x2BFF ||
            codePoint in 0x1F000..0x1FAFF

    /**
     * Character.isWhitespace excludes no-break spaces, so they are added here to count as breaks.
     */
    private fun isSpaced(codePoint: Int): Boolean =
        Character.isWhitespace(codePoint) ||
            codePoint == 0x00A0 ||
            codePoint == 0x202F ||
            codePoint == 0x3000

    /**
     * Turns each run of spaced code points into one ASCII space, drops leading runs because out is
     * still empty, and trims trailing spaces.
     */
    private fun collapseWhitespace(text: String): String {
        val out = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            if (isSpaced(codePoint)) {
                if (out.isNotEmpty() && out.last() != ' ') {
                    out.append(' ')
                }
            } else {
                out.appendCodePoint(codePoint)
            }
        }
        while (out.lastOrNull() == ' ') out.deleteCharAt(out.lastIndex)
        return out.toString()
    }

    // Drops immediate repeats of the same punctuation mark.
    private fun collapsePunctuation(text: String): String {
        val out = StringBuilder(text.length)
        var previous: Int? = null
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            // previous only tracks appended code points, so "!!!" becomes "!" while "!?!" is kept.
            if (codePoint != previous || !isPunctuation(codePoint)) {
                out.appendCodePoint(codePoint)
                previous = codePoint
            }
        }
        return out.toString()
    }

    private fun isPunctuation(codePoint: Int): Boolean =
        when (Character.getType(codePoint)) {
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt() -> true
            else -> false
        }

    /**
     * Returns the prefix holding at most maxCodePoints code points, or text itself when it is
     * short enough.
     */
    private fun head(text: String, maxCodePoints: Int): String {
        var count = 0
        var index = 0
        while (index < text.length && count < maxCodePoints) {
            index += Character.charCount(text.codePointAt(index))
            count++
        }
        return if (index >= text.length) text else text.substring(0, index)
    }

    /**
     * Text over MAX_CODE_POINTS is cut after the last space or sentence end seen between code
     * points BOUNDARY_FLOOR and MAX_CODE_POINTS. For example, with spaces at counts 80 and 130,
     * the result keeps 130 code points and trimEnd drops that space. With no boundary, the cut is
     * hard at 150.
     */
    private fun cap(text: String): String {
        if (text.codePointCount(0, text.length) <= MAX_CODE_POINTS) return text

        var index = 0
        var count = 0
        var lastBoundary = -1
        while (index < text.length && count < MAX_CODE_POINTS) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            count++
            if (count >= BOUNDARY_FLOOR && (isSpaced(codePoint) || codePoint in SENTENCE_END)) {
                // Stored as the index after the boundary, so a sentence end stays in the result.
                lastBoundary = index
            }
        }
        val end = if (lastBoundary >= 0) lastBoundary else index
        return text.substring(0, end).trimEnd()
    }

    /**
     * Only trailing characters are peeled off, so punctuation inside the URL stays part of it.
     */
    private fun splitPunctuation(value: String): Pair<String, String> {
        var end = value.length
        while (end > 0 && value[end - 1] in URL_TAIL) end--
        return value.substring(0, end) to value.substring(end)
    }

    /**
     * Case-insensitive; a match runs to the next whitespace, so trailing punctuation is split off
     * afterwards.
     */
    private val URL = Regex("(?i)(?:https?://|www\\.)\\S+")
    private val URL_TAIL = ".,;:!?…。，；：！？）)】」』"
    /**
     * Full-width and ASCII sentence and clause endings plus the ellipsis, used by cap as cut
     * points.
     */
    private val SENTENCE_END = intArrayOf(
        0x3002,
        0xFF01,
        0xFF1F,
        0x21,
        0x3F,
        0x2E,
        0x3B,
        0x2026,
    )

}
