package video.pose.core.transfer

/**
 * Bundles transfer tuning values; the timeout defaults to thirty seconds, given in milliseconds.
 */
data class TransferConfig(
    val windowChunks: Int = 4,
    val chunkWindow: Int = 1,
    val chunkTimeoutMs: Long = 30_000,
    val fsyncEveryChunks: Int = 4,
)
