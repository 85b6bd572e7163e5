/*
 * Display form of a doc: a title and a summary, each with an optional translation, plus points and
 * transcript lines.
 */
package video.pose.app.captions

data class VideoDocShown(
    val title:      String,
    val titleTr:    String?,
    val summary:    String,
    val summaryTr:  String?,
    val points:     List<VideoDocShownLine>,
    val transcript: List<VideoDocShownLine>,
)
