package video.pose.app.calls

/**
 * One decoded caption message: the speaker's recognized [words] in their [culture], the
 * [translations] into other languages and, optionally, the [originalWords] carried alongside them.
 */
data class CaptionMessage(
    val uid: Long,
    val dataType: String,
    val sentenceId: Long,
    val culture: String,
    val words: List<CaptionWord>,
    val translations: List<CaptionTranslation>,
    /** Update sequence within the sentence — orders the translation stream. */
    val textTs: Long = 0L,
    /** Original-language text carried in the same message. */
    val originalWords: List<CaptionWord>? = null,
    /** Message time; 0 when unset. */
    val time: Long = 0L,
) {
    /** Speaker's original speech for this message: prefers [originalWords], otherwise [words]. */
    val original: String get() = (originalWords ?: words).joinToString("") { it.text }
    /** Whether any original-language segment is final. */
    val originalFinal: Boolean get() = (originalWords ?: words).any { it.final }
    /** Whether there are original segments and ALL of them are final. */
    val originalAllFinal: Boolean get() = (originalWords ?: words).let { it.isNotEmpty() && it.all { w -> w.final } }
    /** This message carries original-language segments. */
    val hasOriginal: Boolean get() = (originalWords ?: words).isNotEmpty()
}
