/*
 * Builds the versioned JSON request bodies for text support and parses its responses and streamed
 * events into SupportPage, EscalateDraft, SupportTurn and SupportEvent values. Every encoder
 * writes "v": 1 and returns the object as a string, while decoders share one strict Json instance
 * and the body, str and bool helpers. Required fields that are missing or mistyped raise
 * IllegalArgumentException, while optional fields fall back to defaults or null. Action and
 * confirm events, action cards and codes are parsed by ActionWire.
 */
package video.pose.app.support

import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Strict JSON codec for the text-support wire format. */
object SupportWire {

    /**
     * Unknown keys are ignored so added server fields don't break parsing, but non-lenient mode
     * still rejects malformed JSON such as unquoted keys.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = false }
    /**
     * Limits server-supplied codes to short lowercase tokens, for example "rate_limited"; a value
     * like "Bad Code!" fails to match.
     */
    private val TOKEN = Regex("[a-z0-9_]{1,64}")

    /**
     * A null cursor omits "before", and the limit is clamped, so 0 becomes 1 and 200 becomes 50.
     */
    fun encodeQuery(before: String?, limit: Int): String = buildJsonObject {
        put("v", 1)
        before?.let { put("before", it) }
        put("limit", limit.coerceIn(1, 50))
    }.toString()

    fun encodeSend(
        text: String,
        lang: String,
        client: SupportClient,
        timeZone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // The length is counted in UTF-16 chars, not bytes, and blank or oversized text throws
        // before anything is built.
        require(text.isNotBlank() && text.length <= 2000) { "text" }
        return buildJsonObject {
            put("v", 1)
            put("text", text)
            put("lang", lang)
            put("timeZone", timeZone.id)
            put(
                "client",
                buildJsonObject {
                    // Each client field is cut to 64 chars, and a null model or os leaves its key
                    // out.
                    put("version", client.version.take(64))
                    put("platform", client.platform.take(64))
                    client.model?.let { put("model", it.take(64)) }
                    client.os?.let { put("os", it.take(64)) }
                },
            )
        }.toString()
    }

    fun encodeStop(turn: String): String = buildJsonObject {
        put("v", 1)
        put("turn", turn)
    }.toString()

    fun encodeEmpty(): String = buildJsonObject { put("v", 1) }.toString()

    /** A blank email is omitted; logs are only sent when attached, capped to their last 256 KiB. */
    fun encodeDraft(email: String?, attachLogs: Boolean, logs: String?, lang: String?): String = buildJsonObject {
        put("v", 1)
        // The blank check runs before trim, so "  a@b " is sent as "a@b".
        email?.takeIf(String::isNotBlank)?.let { put("email", it.trim()) }
        put("attachLogs", attachLogs)
        // Logs are dropped when attachLogs is false, even if they are non-null.
        if (attachLogs) logs?.let { put("logs", capUtf8(it, 256 * 1024)) }
        // A null lang is written as JSON null rather than omitted; the same applies to sha in
        // encodeEscalationSend.
        put("lang", lang)
    }.toString()

    fun encodeEscalationSend(draftId: String, sha: String?): String = buildJsonObject {
        put("v", 1)
        put("draftId", draftId)
        put("sha", sha)
    }.toString()

    /** Keeps the last [limit] UTF-8 bytes of [text], skipping continuation bytes at the cut. */
    fun capUtf8(text: String, limit: Int): String {
        val bytes = text.encodeToByteArray()
        if (bytes.size <= limit) return text
        // Worked example: "aé€" is 6 bytes, so with limit 4 the start index is 2, which falls
        // inside é. The loop below moves it to 3, and the result is "€" (3 bytes), never more than
        // the limit.
        var index = bytes.size - limit
        while (index < bytes.size && (bytes[index].toInt() and 0xC0) == 0x80) index += 1
        return bytes.decodeToString(index, bytes.size)
    }

    fun decodePage(text: String): SupportPage {
        val o = body(text)
        // A missing or non-array "turns" throws. Entries that are not objects, or whose turn()
        // throws, are dropped silently rather than failing the page.
        val turns = (o["turns"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.mapNotNull { runCatching { turn(it) }.getOrNull() } ?: throw IllegalArgumentException("turns")
        return SupportPage(
            enabled = bool(o["enabled"]) ?: true,
            signedIn = bool(o["signedIn"]) ?: false,
            hasEmail = bool(o["hasEmail"]) ?: false,
            turns = turns,
            next = str(o["next"]) ?: (o["next"] as? JsonPrimitive)?.longOrNull?.toString(),
        )
    }

    fun decodeDraft(text: String): EscalateDraft {
        val o = body(text)
        return EscalateDraft(
            draftId = str(o["draftId"]) ?: throw IllegalArgumentException("draftId"),
            preview = str(o["preview"]) ?: throw IllegalArgumentException("preview"),
            sha = str(o["sha"]) ?: throw IllegalArgumentException("sha"),
            to = str(o["to"])?.take(120),
        )
    }

    /**
     * Throws unless "state" is exactly one of the three strings. requireNotNull only narrows the
     * type, since the set check already excludes null.
     */
    fun decodeEscalationState(text: String): String {
        val state = str(body(text)["state"])
        require(state in setOf("accepted", "failed", "unknown")) { "state" }
        return requireNotNull(state)
    }

    private fun turn(o: JsonObject): SupportTurn {
        // Missing text becomes "", but text over 65,536 chars makes the whole turn fail. The id
        // may be a string or an integer, "at" must be a non-string number (else 0), and a card
        // that fails to parse becomes null.
        val text = str(o["text"]) ?: ""
        if (text.length > 65_536) throw IllegalArgumentException("text")
        return SupportTurn(
            id = str(o["id"]) ?: ((o["id"] as? JsonPrimitive)?.longOrNull?.toString() ?: throw IllegalArgumentException("id")),
            role = SupportRole.of(str(o["role"])) ?: throw IllegalArgumentException("role"),
            at = (o["at"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 0L,
            text = text,
            stopped = bool(o["stopped"]) == true,
            card = (o["card"] as? JsonObject)?.let { runCatching { ActionWire.card(it) }.getOrNull() },
            escalated = str(o["kind"]) == "escalated",
        )
    }

    fun decodeEvent(type: String, data: String): SupportEvent? {
        // Unknown event types yield null instead of throwing. Action and confirm hand the raw data
        // to ActionWire before the generic object parse.
        if (type !in setOf("turn", "stage", "delta", "action", "confirm", "escalate", "done", "error")) return null
        when (type) {
            "action" -> return ActionWire.decodeActionEvent(data).let { (card, envelope) -> SupportEvent.Action(card, envelope) }
            "confirm" -> return ActionWire.decodeConfirmEvent(data).let { (card, detail) -> SupportEvent.Confirm(card, detail) }
        }
        val o = json.parseToJsonElement(data) as? JsonObject ?: throw IllegalArgumentException("event")
        // An error with a missing or non-token code becomes "error", and a stage without a valid
        // token makes the whole call return null.
        return when (type) {
            "done" -> SupportEvent.Done(str(o["turn"]))
            "turn" -> SupportEvent.Turn(str(o["turn"]) ?: throw IllegalArgumentException("turn"), str(o["userTurn"]))
            "delta" -> SupportEvent.Delta(str(o["text"]) ?: throw IllegalArgumentException("text"))
            "error" -> SupportEvent.Error((str(o["code"])?.takeIf { TOKEN.matches(it) }) ?: "error")
            "stage" -> SupportEvent.Stage(str(o["k"])?.takeIf { TOKEN.matches(it) } ?: return null)
            "escalate" -> SupportEvent.Escalate((o["card"] as? JsonObject)?.let { runCatching { ActionWire.card(it) }.getOrNull() })
            else -> null
        }
    }

    fun decodeCode(text: String): String? = ActionWire.decodeCode(text)

    fun decodeDictation(text: String): String {
        val o = body(text)
        // The version must be the exact string, and dictated text is cut to 4,000 chars.
        require((o["v"] as? JsonPrimitive)?.takeIf { it.isString }?.content == "speech-dictate-v1") { "version" }
        return (o["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.take(4_000)
            ?: throw IllegalArgumentException("text")
    }

    private fun body(text: String): JsonObject {
        // The size is measured in UTF-8 bytes, so a 1 MiB limit can reject fewer chars of
        // non-ASCII text.
        if (text.toByteArray(Charsets.UTF_8).size > 1_048_576) throw IllegalArgumentException("response bytes")
        return json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("not an object")
    }

    /**
     * Only string primitives count. Numbers, empty strings and strings containing NUL all give
     * null.
     */
    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() && '\u0000' !in it }

    /**
     * A quoted "true" is rejected, so only bare JSON booleans are read.
     */
    private fun bool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
}
