/*
 * One decoded translation: language, final flag and space-joined text.
 */
package video.pose.app.calls

data class CaptionTranslation(
    val lang: String,
    val `final`: Boolean,
    val text: String,
)
