package video.pose.app.ui.album

import kotlinx.coroutines.awaitCancellation
import video.pose.app.captions.CaptionVideo
import video.pose.app.captions.VideoCaptionsController

/**
 * Starts captions for [video] in [captionLang] and keeps them running until
 * this coroutine is cancelled; the controller is stopped on the way out,
 * also when starting fails.
 */
internal suspend fun runCaptionsSession(
    captions: VideoCaptionsController,
    video: CaptionVideo,
    captionLang: String?,
) {
    // awaitCancellation never returns normally, so finally is the only exit; stop runs after
    // cancellation and after start throws.
    try {
        captions.start(video, captionLang)
        awaitCancellation()
    } finally {
        captions.stop()
    }
}
