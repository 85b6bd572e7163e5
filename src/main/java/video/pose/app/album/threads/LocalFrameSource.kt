package video.pose.app.album.threads

import java.io.File

/**
 * A media ref resolved against local data: the decodable file, the frame
 * time within it, and the media version the bytes were produced under.
 */
data class LocalFrameSource(
    val file: File,
    val fileTimeUs: Long,
    val mediaVersion: String,
)
