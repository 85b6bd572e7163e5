package video.pose.app.support

import kotlinx.serialization.json.JsonObject

/**
 * The envelope carried with a client action: its id, tool, arguments,
 * principal, turn and expiry time.
 */
data class ClientEnvelope(
    val id: String,
    val tool: String,
    val args: JsonObject,
    val principal: ActionPrincipal,
    val turn: String,
    val expiresAt: Long,
)
