/*
 * Default caps: 4 MiB per chunk, 32 MiB in all, 2,048 chunks.
 */
package video.pose.app.album.archive

data class ArchiveVoiceLimits(
    val maxChunkBytes: Long = 4L shl 20,
    val maxTotalBytes: Long = 32L shl 20,
    val maxChunks: Int = 2_048,
)
