package video.pose.app.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Client model of a recording's lifecycle. [deletedAt]/[expiresAt] are kept as raw
 * [JsonElement]s and converted to epoch millis via [CallWire].
 */
@Serializable
data class HistoryRecording(
    val state: String = "",
    val deletedAt: JsonElement? = null,
    val expiresAt: JsonElement? = null,
) {
    /**
     * No backing field, so recomputed on every read and never serialized.
     */
    val deletedAtMs: Long? get() = CallWire.millis(deletedAt)
    val expiresAtMs: Long? get() = CallWire.millis(expiresAt)

    /** A TRASH recording that has not expired yet (no expiry counts as not expired). */
    fun restorable(now: Long): Boolean {
        if (state != "TRASH") return false
        val exp = expiresAtMs
        // Strict comparison, so a recording is no longer restorable once now equals its expiry.
        return exp == null || now < exp
    }
}
