package video.pose.app.captions

/**
 * The transcript's language versions for one doc: the *current* version,
 * the *versions* that exist, and the language codes that can still be
 * *offered*.
 */
data class VideoDocLanguages(
    val current:  String,
    val versions: List<Version>,
    val offers:   List<String>,
) {
    /** One version: [source] marks the original-language transcript,
     *  [pending] a version that is not ready yet. */
    data class Version(val code: String, val source: Boolean, val pending: Boolean)
}
