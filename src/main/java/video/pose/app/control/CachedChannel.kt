package video.pose.app.control

import video.pose.app.chat.CameraAccessWire

/**
 * One camera group's membership as last seen by this node.
 */
data class CachedChannel(
    val groupId: String,
    val members: Map<String, CameraAccessWire?>,
    val refreshedAtMs: Long,
    val cameras: Set<String> = emptySet(),
)
