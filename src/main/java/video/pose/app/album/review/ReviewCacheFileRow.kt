/*
 * Holds one flat record of a cached file: its owner, cache and file ids, position, size, SHA-256
 * digest, state and attempt count.
 */
package video.pose.app.album.review

data class ReviewCacheFileRow(
    val owner: String,
    val cacheId: String,
    val fileId: String,
    val kind: String,
    val relativePath: String,
    val ordinal: Int,
    val assetId: String?,
    val trackId: Int?,
    val partSequence: Long?,
    val sizeBytes: Long,
    val sha256Hex: String,
    val state: String,
    val attempt: Long,
    val parentFileId: String?,
)
