/*
 * Title, summary, key points and transcript lines that make up one video document.
 */
package video.pose.app.captions

data class VideoDoc(
    val title: String,
    val summary: String,
    val points: List<VideoDocLine>,
    val transcript: List<VideoDocLine>,
)
