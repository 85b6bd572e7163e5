/*
 * One doc entry with its owner, stream, language, caption status and reason, optional doc, and
 * versions.
 */
package video.pose.app.captions

data class VideoDocItem(
    val owner: String,
    val streamId: String,
    val lang: String?,
    val status: CaptionStatus,
    val reason: String?,
    val doc: VideoDoc?,
    val updatedAt: Long,
    val langs:   List<VideoDocVersion> = emptyList(),
)
