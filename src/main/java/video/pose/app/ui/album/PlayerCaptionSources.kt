package video.pose.app.ui.album

import video.pose.app.captions.VideoCaptionsController
import video.pose.app.captions.VideoCaptionsState
import video.pose.app.captions.VideoDocsController
import video.pose.app.captions.VideoDocsState

/**
 * The collected caption and docs state of the player, bundled together.
 */
data class PlayerCaptionSources(
    val captionsOn: Boolean,
    val savedCaptionMode: String,
    val savedCaptionLanguage: String?,
    val captionController: VideoCaptionsController?,
    val captionState: VideoCaptionsState,
    val docsController: VideoDocsController?,
    val docsState: VideoDocsState,
)
