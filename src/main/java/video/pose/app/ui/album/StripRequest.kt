package video.pose.app.ui.album

import java.io.File

/** The files of a camera's clip that were asked for, with the clip's length. */
internal class StripRequest(
    val files: List<File>,
    val cameraId: String,
    val durationMs: Long,
)
