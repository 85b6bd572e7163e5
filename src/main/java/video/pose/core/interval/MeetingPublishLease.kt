package video.pose.core.interval

import video.pose.core.media.ReceiverCapabilities

/**
 * Expiry in due is exclusive: once elapsedMs equals expiresElapsedMs, the lease is no longer due.
 */
data class MeetingPublishLease(
    val key: MeetingPublishKey,
    val cameraBootId: String,
    val stopRevisionSeen: Long,
    val expiresElapsedMs: Long,
    val receiver: ReceiverCapabilities,
    val ended: Boolean = false,
    val reason: String? = null,
) {
    // Live only within the same camera boot, before any newer stop fence, and before expiry.
    fun due(now: CameraInstant, state: CameraState): Boolean =
        !ended && cameraBootId == now.bootId &&
            stopRevisionSeen == state.stopFenceRevision && now.elapsedMs < expiresElapsedMs
    companion object { const val MAX_DURATION_MS = 30_000L }
}
