/*
 * Turns JSON response bodies from the calls API into model objects, and builds JSON request bodies
 * for it as strings. All decoding shares one strictly configured Json instance, and each reader
 * wraps its decode in runCatching. A few readers add a check after decoding and reject results
 * that decode but hold an empty room, an empty call id or no credential. The request builders use
 * buildJsonObject, and each returns the object's compact string form. callLinkToken reads a call
 * token out of an opened link path.
 */
package video.pose.app.calls

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Decoders and request-body builders for the calls wire. Every reader
 * returns null on failure rather than throwing, and [ignoreUnknownKeys] means
 * fields the client doesn't model are skipped.
 */
object CallWire {

    const val ENTRIES_MAX = 200

    /**
     * ignoreUnknownKeys skips fields the models lack. coerceInputValues replaces a null or unknown
     * enum value with the property's default, where the property has one. Because isLenient is
     * false, unquoted keys or strings fail to decode, so the reader returns null.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = false
    }

    /**
     * Decoding to a nullable type means a body of literal null yields null directly. The same is
     * true of the other readers that decode a `T?`.
     */
    fun inbox(body: String): CallInbox? = runCatching { json.decodeFromString<CallInbox?>(body) }.getOrNull()

    fun snapshot(body: String): CallSnapshot? =
        runCatching { json.decodeFromString<CallSnapshot?>(body) }.getOrNull()

    fun start(body: String): StartAnswer? = runCatching { json.decodeFromString<StartAnswer?>(body) }.getOrNull()

    /**
     * A grant that parses but has no credential, or has room "", is rejected as null, the same as
     * a body that does not parse.
     */
    fun grant(body: String): RtcGrant? =
        runCatching { json.decodeFromString<RtcGrant>(body) }.getOrNull()
            ?.takeIf { it.hasCredential && it.room.isNotEmpty() }

    fun recording(body: String): RecordingAnswer? =
        runCatching { json.decodeFromString<RecordingAnswer?>(body) }.getOrNull()

    fun link(body: String): LinkState? = runCatching { json.decodeFromString<LinkState?>(body) }.getOrNull()
    fun linkPreview(body: String): LinkPreview? = runCatching { json.decodeFromString<LinkPreview?>(body) }.getOrNull()

    /**
     * Reads the live call carried under `call` in a response body, or null when
     * the body has no such object or it doesn't decode.
     */
    fun aliveCall(body: String): CallSnapshot? {
        // A body that is not an object, or has no `call` key, returns null here. A `"call": null`
        // parses as JsonNull, so the check that follows turns it away.
        val child = runCatching { (json.parseToJsonElement(body) as? JsonObject)?.get("call") }.getOrNull() ?: return null
        if (child !is JsonObject) return null
        return runCatching { json.decodeFromJsonElement(CallSnapshot.serializer(), child) }.getOrNull()
    }
    fun history(body: String): CallHistory? = runCatching { json.decodeFromString<CallHistory?>(body) }.getOrNull()

    /** Reads a timestamp sent as an integer or a decimal number; null otherwise. */
    internal fun millis(e: JsonElement?): Long? {
        // A quoted string primitive is read by its content too, so "123" and 123 both give 123.
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        val text = p.content
        // The integer path is tried first so large values keep full precision. "1.5e3" fails
        // toLongOrNull and becomes 1500.0, then 1500. A fraction is cut toward zero, so 12.9 gives
        // 12. Text such as "abc" gives null.
        return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong()
    }
    fun spans(body: String): CallSpanPage? = runCatching { json.decodeFromString<CallSpanPage?>(body) }.getOrNull()
    fun spanMedia(body: String): SpanMedia? = runCatching { json.decodeFromString<SpanMedia?>(body) }.getOrNull()
    fun screen(body: String): ScreenAnswer? = runCatching { json.decodeFromString<ScreenAnswer?>(body) }.getOrNull()

    /**
     * Applies the same credential and non-empty room check as grant.
     */
    fun screenGrant(body: String): RtcGrant? {
        val parsed = runCatching { json.decodeFromString<RtcGrant>(body) }.getOrNull()
        return parsed?.takeIf { it.hasCredential && it.room.isNotEmpty() }
    }

    fun spanTranscript(body: String): SpanTranscript? =
        runCatching { json.decodeFromString<SpanTranscript?>(body) }.getOrNull()

    fun transcriptPage(body: String): WireTranscriptPage? =
        runCatching { json.decodeFromString<WireTranscriptPage?>(body) }.getOrNull()

    /**
     * Null when the body doesn't decode or its call has an empty id, which
     * would point at nothing.
     */
    fun linkEntry(body: String): LinkEntryAnswer? {
        // Decoded as non-null, so a literal null body fails inside runCatching and gives null.
        val answer = runCatching { json.decodeFromString<LinkEntryAnswer>(body) }.getOrNull()
        return answer?.takeIf { it.call.callId.isNotEmpty() }
    }
    fun notifyPrefs(body: String): NotifyPrefs? =
        runCatching { json.decodeFromString<NotifyPrefs?>(body) }.getOrNull()

    /** null when the body isn't the shared error shape. */
    fun error(body: String): CallErrorBody? = runCatching { json.decodeFromString<CallErrorBody?>(body) }.getOrNull()

    /**
     * Reads the same StartAnswer shape as start.
     */
    fun joined(body: String): StartAnswer? =
        runCatching { json.decodeFromString<StartAnswer?>(body) }.getOrNull()

    private inline fun <reified T> decode(body: String): T? =
        runCatching { json.decodeFromString<T>(body) }.getOrNull()

    // ---- request bodies ----------------------------------------------------------

    fun startBody(requestId: String, group: String, generation: Long, mode: String): String =
        buildJsonObject {
            put("requestId", requestId)
            put("group", group)
            put("generation", generation)
            // The mode goes out under the key initialMode, not mode.
            put("initialMode", mode)
        }.toString()

    /** Call entries to delete, under their group. */
    fun entriesDeleteBody(group: String, callIds: List<String>): String =
        buildJsonObject {
            put("group", group)
            // Each id becomes {"type":"call","id":id}, in list order. An empty list sends
            // "entries": [].
            putJsonArray("entries") {
                for (id in callIds) {
                    add(buildJsonObject {
                        put("type", "call")
                        put("id", id)
                    })
                }
            }
        }.toString()

    /** Builds `{requestId, ...more}` — [more] values are String/Boolean/Number/null. */
    fun requestBody(requestId: String, vararg more: Pair<String, Any?>): String =
        buildJsonObject {
            put("requestId", requestId)
            // Pairs are written in order. A repeated key, requestId included, replaces the earlier
            // value. A value of any other type, such as a List, throws with the key as its
            // message.
            for ((k, v) in more) {
                when (v) {
                    // A null value leaves its key out entirely, rather than writing JSON null.
                    null -> {}
                    is Boolean -> put(k, v)
                    is Number -> put(k, v)
                    is String -> put(k, v)
                    else -> throw IllegalArgumentException(k)
                }
            }
        }.toString()

    fun linkEntryBody(
        requestId: String,
        token: String,
        displayName: String,
        micOn: Boolean,
        camOn: Boolean = false,
    ): String =
        buildJsonObject {
            put("requestId", requestId)
            put("t", token)
            put("displayName", displayName)
            // Media state is sent as "on"/"off" strings. The camera is off unless camOn is passed.
            putJsonObject("initialMedia") {
                put("mic", if (micOn) "on" else "off")
                put("cam", if (camOn) "on" else "off")
            }
        }.toString()

    fun connectingBody(requestId: String, generation: Int, attempt: Int, lastError: ConnectError?): String =
        buildJsonObject {
            put("requestId", requestId)
            put("connectionGeneration", generation)
            put("attempt", attempt)
            // With no lastError the key is left out. The code is cut to its first 40 characters.
            if (lastError != null) putJsonObject("lastError") {
                put("code", lastError.code.take(40))
                put("stage", lastError.stage)
                put("message", lastError.code.take(120))
            }
        }.toString()

    fun notifyPatch(
        requestId: String,
        expectedRevision: Long,
        global: GlobalNotify?,
        channel: Pair<String, String?>?,
    ): String =
        buildJsonObject {
            put("requestId", requestId)
            put("expectedRevision", expectedRevision)
            // global is left out when null. Inside global, the dnd key is always written, as JSON
            // null when there is no window.
            if (global != null) putJsonObject("global") {
                put("mode", global.mode)
                val dnd = global.dnd
                if (dnd == null) put("dnd", JsonNull) else putJsonObject("dnd") {
                    put("start", dnd.start)
                    put("end", dnd.end)
                    put("tz", dnd.timezone)
                    // The days are added in the list's order.
                    putJsonArray("days") { dnd.days.forEach { add(it) } }
                }
            }
            // The channels object carries exactly one entry, keyed by the channel id in
            // channel.first.
            if (channel != null) putJsonObject("channels") {
                // A null mode is sent as JsonNull, not left out.
                putJsonObject(channel.first) { put("mode", channel.second?.let(::JsonPrimitive) ?: JsonNull) }
            }
        }.toString()

    /** Pull the `/c/{t}/call` token out of an opened URL, or null. */
    fun callLinkToken(path: String?): String? =
        CALL_PATH.matchEntire(path ?: return null)?.groupValues?.get(1)

    /**
     * The token group allows 8 to 128 letters, digits, underscores or hyphens, and a single
     * optional trailing slash.
     */
    private val CALL_PATH = Regex("/c/([A-Za-z0-9_-]{8,128})/call/?")

}
