package video.pose.app.ui.album

import video.pose.app.captions.VideoDoc

/**
 * Presentation state for a video doc: the view to show, the document and its language, an
 * optional paired document and its language, and an optional reason.
 */
internal data class VideoDocPresentation(
    val view: VideoDocView,
    val document: VideoDoc? = null,
    val language: String? = null,
    val pair: VideoDoc? = null,
    val pairLanguage: String? = null,
    val reason: String? = null,
)
