/*
 * Builds clip keys for call spans and picks the camera for call clips.
 */
package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.calls.CallSpan

/** Clip keys and camera choice for clips taken from calls. */
internal object CallClips {
    const val RIDER = "call"
    const val STREAM = "call"
    const val PLAYER_ANGLE = "call"
    const val CAMERA = "call"
    const val AUTO = "auto"

    fun key(span: CallSpan): ClipKey =
        ClipKey(span.callId, span.runId?.takeIf(String::isNotEmpty) ?: span.id)

    fun frameCamera(clip: Clip?, cameraId: String): String =
        if (clip?.callSpanId == null || (cameraId != STREAM && cameraId != AUTO))
            cameraId
        else CAMERA
}
