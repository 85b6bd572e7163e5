package video.pose.core.cloud

/**
 * How an original's part uploads were verified.
 */
enum class OriginalVerification {
    /**
     * Checked by CRC-64 checksum.
     */
    COS_CRC64,
    /**
     * Checked by the backend using SHA-256.
     */
    BACKEND_SHA256,
}
