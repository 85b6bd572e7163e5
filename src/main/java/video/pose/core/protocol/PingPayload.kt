/*
 * Serializable ping message that carries one Long value, t1.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer.
 */
@Serializable
data class PingPayload(val t1: Long)
