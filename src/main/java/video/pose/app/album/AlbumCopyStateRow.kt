package video.pose.app.album

/**
 * Per-owner state of the automatic copy pass.
 */
data class AlbumCopyStateRow(
    val owner: String,
    // NOT_YET until a first value has been recorded.
    val autoAfter: Long,
    val autoThrough: Long,
    val sealedAt: Long?,
) {
    companion object {
        /**
         * Compare autoAfter against this sentinel, because the field itself is never null.
         */
        const val NOT_YET = -1L
    }
}
