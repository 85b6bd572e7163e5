package video.pose.core.command

import kotlinx.serialization.Serializable

/** Realtime-service credentials. */
@Serializable
public data class RealtimeToken(
    val appId: String = "",
    val userId: String,
    val token: String,
    val expiresInMs: Long = 0,
    val expireAt: Long = 0,
)
