package video.pose.core.v2link

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The preview wake push signal: a content-free message carrying only the
 * protocol id, the receiving camera id, the kind and a per-wake command id.
 * Anything outside the pinned shape, for another camera, or from a sender
 * that is not admitted and authorized is consumed and ignored.
 */
class PreviewWakeRtm(
    /** The local device id — the only camera a wake may address. */
    private val self: String,
    /** Admission predicate over the sender id and the wake kind. */
    private val authorized: suspend (peerId: String, kind: Kind) -> Boolean,
    /** Invoked for an admitted, authorized wake. */
    private val wake: () -> Unit,
    /** The wake ledger: id dedup + rate limit. */
    private val ledger: PreviewWakeLedger,
    /**
     * Kill switch: false lets the wake be parsed and consumed but never
     * triggers anything.
     */
    private val enabled: () -> Boolean = { true },
) {
    init {
        require(self.isNotBlank())
    }

    enum class Kind(val wire: String) { OPEN("open"), CLOSE("close") }

    /**
     * Handles one peer message. Returns true when the payload was recognized as
     * a preview wake and consumed (acted on, or ignored). Returns false for
     * non-wake traffic.
     */
    suspend fun handle(sender: String?, text: String): Boolean {
        // A string field's content, or null when absent or not a JSON string.
        fun field(obj: JsonObject, name: String): String? =
            (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

        // A cheap substring test keeps ordinary peer traffic from being parsed as JSON.
        if (!text.contains(PROTOCOL)) return false
        val obj: JsonObject = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            // Non-JSON or non-object text is treated as ordinary traffic, not a consumed wake.
            return false
        }
        // Pinned shape: the protocol id, then exactly the four fields.
        if ((obj["protocol"] as? JsonPrimitive)?.content != PROTOCOL) return false
        val cameraId = field(obj, "cameraId")
        val kind = Kind.entries.firstOrNull { it.wire == field(obj, "kind") }
        val commandId = field(obj, "commandId")?.takeIf(::validId)
        // Past the protocol check the message counts as a wake, so every failure from here returns
        // true.
        val wellFormed = obj.keys == KEYS &&
            cameraId == self &&
            kind != null &&
            commandId != null
        if (!wellFormed) return true // consumed, ignored

        // Blank senders and messages from this device itself are ignored.
        val peer = sender?.takeIf { it.isNotBlank() && it != self }
        // Kill switch: consume and ignore.
        if (peer == null || !enabled()) return true
        // The ledger runs before authorization, so a wake refused by authorized still uses its
        // commandId and a minute-budget slot.
        if (!ledger.admit(peer, commandId)) return true
        if (!authorized(peer, kind)) return true
        wake()
        return true
    }

    companion object {
        const val PROTOCOL = "camera-preview-wake-v2"

        private val KEYS = setOf("protocol", "cameraId", "kind", "commandId")

        /** The command-id alphabet. */
        private val ID = Regex("[A-Za-z0-9_-]{1,128}")

        private fun validId(id: String) = ID.matches(id)

        fun encode(cameraId: String, kind: Kind, commandId: String): String {
            // Same commandId rule as handle, so a bad id fails here at the sender instead of being
            // silently ignored by the receiver.
            require(cameraId.isNotBlank() && validId(commandId))
            return JsonObject(
                mapOf(
                    "protocol" to JsonPrimitive(PROTOCOL),
                    "cameraId" to JsonPrimitive(cameraId),
                    "kind" to JsonPrimitive(kind.wire),
                    "commandId" to JsonPrimitive(commandId),
                )
            ).toString()
        }
    }
}
