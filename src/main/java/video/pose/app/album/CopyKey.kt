package video.pose.app.album

/**
 * Which memory this copy came from, owner namespace included.
 */
data class CopyKey(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
) {
    /** A key names a memory; it never prints its identifiers. */
    override fun toString(): String = "CopyKey"
}
