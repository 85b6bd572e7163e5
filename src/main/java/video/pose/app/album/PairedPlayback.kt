package video.pose.app.album

import java.io.File

/**
 * As a data class, equality compares all four fields, including camera.
 */
internal data class PairedPlayback(
    val camera: File?, // null = no camera source
    val offsetMs: Long,
    val durationMs: Long,
    val mainSource: String,
)
