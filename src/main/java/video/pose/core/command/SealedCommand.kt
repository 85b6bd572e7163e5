/*
 * Holds one command with its addressing, ordering fields, JSON payload and mac string as an
 * immutable value.
 */
package video.pose.core.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * kotlinx.serialization generates a serializer for all six constructor properties, including the
 * nested JsonObject payload.
 */
@Serializable
data class SealedCommand(
    val target: String,
    val issuer: String,
    val epoch: Int,
    val acceptedAt: Long,
    val seq: Long,
    val payload: JsonObject, // Command data
    val mac: String
)
