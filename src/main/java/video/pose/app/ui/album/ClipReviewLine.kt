package video.pose.app.ui.album

// The review line is one display-only sentence: a name plus overflow
// count and the note text.
data class ClipReviewLine(
    val reviewers: List<String>,
    val comment: String?,
    val voiceover: Boolean,
) {
    val name: String?
        get() = reviewers.firstOrNull()
    val others: Int
        get() = (reviewers.size - 1).coerceAtLeast(0)

    val lead: String?
        get() = name?.let { "$it${if (others > 0) " +$others" else ""}" }

    /**
     * Three reviewers and comment "ok" give "A +2 · ok"; no reviewers and no comment give null.
     */
    val text: String?
        get() = listOfNotNull(lead, comment)
            .joinToString(" · ")
            .ifEmpty { null }
}
