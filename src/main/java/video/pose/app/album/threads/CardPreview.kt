package video.pose.app.album.threads

/**
 * One kind-discriminated card preview; each variant carries what its label needs.
 */
sealed interface CardPreview {
    /**
     * Every variant carries this, Pending included, so it can be read without matching the kind;
     * it may be null.
     */
    val author: String?

    data class Text(
        override val author: String?,
        val text: String,
        /** True when the comment also carries a drawing. */
        val drawing: Boolean,
    ) : CardPreview

    /**
     * Same fields as VoiceComment; only the variant type tells the two apart.
     */
    data class Voiceover(override val author: String?, val durationMs: Long) : CardPreview

    /** A voice comment. */
    data class VoiceComment(override val author: String?, val durationMs: Long) : CardPreview

    /**
     * A feedback highlight spanning [startUs] to [endUs].
     */
    data class Feedback(
        override val author: String?,
        val startUs: Long,
        val endUs: Long,
        val durationMs: Long,
    ) : CardPreview

    /** Nothing usable yet. */
    data class Pending(override val author: String?) : CardPreview
}
