package video.pose.app.ui.album

import kotlinx.coroutines.awaitCancellation
import video.pose.app.captions.CaptionVideo
import video.pose.app.captions.VideoDocsController

/**
 * Starts docs for [video] in [docLang] and keeps them running until this
 * coroutine is cancelled, then stops them — the same shape as
 * [runCaptionsSession], with the extra [importing] flag.
 */
internal suspend fun runDocsSession(
    docs: VideoDocsController,
    video: CaptionVideo,
    docLang: String,
    importing: Boolean,
) {
    // Same as captions: docs.stop runs on cancellation, and also when start throws before
    // awaiting.
    try {
        docs.start(video, docLang, importing)
        awaitCancellation()
    } finally {
        docs.stop()
    }
}
