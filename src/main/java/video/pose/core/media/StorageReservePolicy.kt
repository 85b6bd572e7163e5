/*
 * Holds the positive byte amounts that StorageReserve adds into its requirements; the defaults are
 * 1 GiB base, 32 MiB metadata and 1 MiB minimum rounding.
 */
package video.pose.core.media

/**
 * Operand policy for storage reservations.
 */
data class StorageReservePolicy(
    val baseBytes: Long = DEFAULT_BASE_BYTES,
    val metadataBytes: Long = DEFAULT_METADATA_BYTES,
    val minRoundingBytes: Long = DEFAULT_MIN_ROUNDING_BYTES,
) {
    init {
        require(baseBytes > 0L && metadataBytes > 0L && minRoundingBytes > 0L) {
            "reserve parts must be positive"
        }
    }

    companion object {
        const val DEFAULT_BASE_BYTES: Long = 1_073_741_824L
        const val DEFAULT_METADATA_BYTES: Long = 33_554_432L
        const val DEFAULT_MIN_ROUNDING_BYTES: Long = 1_048_576L
    }
}
