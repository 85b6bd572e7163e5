/*
 * Stores action receipts in a SharedPreferences file, each as a JSON string under the "ack:"
 * prefix plus the action id. put and remove write through apply, while get and all read entries
 * back through decode. encode writes the same field names that decode reads, so the two must
 * change together.
 */
package video.pose.app.support

import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.support.ClientActions.Receipt

/**
 * The production [AckStore]: its own SharedPreferences file, one JSON entry per
 * action id.
 */
internal class PrefsAckStore(private val prefs: SharedPreferences) : AckStore {

    private val json = Json { ignoreUnknownKeys = true }

    override fun get(id: String): Receipt? =
        prefs.getString(KEY + id, null)?.let(::decode)

    override fun put(receipt: Receipt) {
        prefs.edit().putString(KEY + receipt.id, encode(receipt)).apply()
    }

    /**
     * Scans every key in the file and keeps only prefixed ones, so a value that is not a string or
     * does not decode is dropped and the list can be shorter than the count of stored keys.
     */
    override fun all(): List<Receipt> = prefs.all
        .filterKeys { it.startsWith(KEY) }
        .mapNotNull { (it.value as? String)?.let(::decode) }

    override fun remove(id: String) {
        prefs.edit().remove(KEY + id).apply()
    }

    /**
     * The id, device and account fields must be JSON strings and binding must be a long; otherwise
     * a cast or !! throws and the entry reads as null. A missing or non-boolean flag reads false,
     * and a missing "at" reads 0.
     */
    private fun decode(text: String): Receipt? = try {
        val o = json.parseToJsonElement(text) as JsonObject
        Receipt(
            id = o.str("id")!!,
            principal = ActionPrincipal(
                deviceId = o.str("device")!!,
                accountId = o.str("account")!!,
                bindingVersion = (o["binding"] as JsonPrimitive).longOrNull!!,
            ),
            ok = o.flag("ok"),
            code = o.str("code"),
            undo = o.flag("undo"),
            sent = o.flag("sent"),
            key = o.str("key"),
            previous = o["previous"] as? JsonPrimitive,
            resulting = o["resulting"] as? JsonPrimitive,
            at = (o["at"] as? JsonPrimitive)?.longOrNull ?: 0L,
        )
    } catch (_: Throwable) {
        null // an unreadable entry reads as a miss, not a crash
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.flag(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull == true

    companion object {
        const val FILE = "pose-chat-action-acks"
        private const val KEY = "ack:"

        /**
         * Null code, key, previous and resulting are left out, and decode reads an absent field
         * back as null, so they survive a round trip.
         */
        fun encode(r: Receipt): String = buildJsonObject {
            put("id", r.id)
            put("device", r.principal.deviceId)
            put("account", r.principal.accountId)
            put("binding", r.principal.bindingVersion)
            put("ok", r.ok)
            r.code?.let { put("code", it) }
            put("undo", r.undo)
            put("sent", r.sent)
            r.key?.let { put("key", it) }
            r.previous?.let { put("previous", it) }
            r.resulting?.let { put("resulting", it) }
            put("at", r.at)
        }.toString()
    }
}
