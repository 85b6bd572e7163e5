package video.pose.app.album

/** A push operation ready to send (descriptor already encoded to wire JSON). */
data class PushOp(
    val kind: String,
    val requestId: String,
    val projectId: String,
    val expectedRevision: Long,
    val title: String,
    val descriptorJson: String,
)
