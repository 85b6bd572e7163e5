/*
 * Carries an HTTP status, an optional problem code and JSON details as an IOException. The default
 * message joins status and code, so status 409 with code payload_conflict gives "control HTTP 409
 * payload_conflict".
 */
package video.pose.core.command

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/** A decoded HTTP status and optional backend problem code. */
class ControlBackendException(
    val status: Int,
    val code: String? = null,
    val details: JsonObject? = null,
    message: String = "control HTTP $status${code?.let { " $it" } ?: ""}",
) : IOException(message) {
    /**
     * Decoded from the command field of details only on first access, then reused; it is null when
     * details or the field is absent or decoding fails.
     */
    val conflictCommand by lazy { details?.let { body -> body["command"]?.let { runCatching { lenientJson.decodeFromJsonElement<CommandProjection>(it) }.getOrNull() } } }
    val conflictSession by lazy { details?.let { body -> body["session"]?.let { runCatching { lenientJson.decodeFromJsonElement<SessionProjection>(it) }.getOrNull() } } }

    /**
     * True for 401 and 403 alone; any other status, including 409, gives false.
     */
    val credentialProblem: Boolean get() = status == 401 || status == 403
    val conflict: Boolean get() = status == 409
}
