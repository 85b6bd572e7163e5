/*
 * A docs answer: whether docs are enabled, and the entries.
 */
package video.pose.app.captions

data class VideoDocsAnswer(
    val enabled: Boolean,
    val docs:    List<VideoDocItem>,
)
