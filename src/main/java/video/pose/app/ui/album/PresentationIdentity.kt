package video.pose.app.ui.album

import video.pose.app.album.ClipKey

/** The clip, camera and rider a presentation is for. */
internal data class PresentationIdentity(
    val key: ClipKey,
    val cameraId: String,
    val riderId: String?,
)
