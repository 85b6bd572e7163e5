package video.pose.app.support

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The action wire: turns incoming action frames and replies into the [ActionCard] /
 * [ClientEnvelope] values, and builds the bodies the client itself sends.
 *
 * The decoder is forgiving about unknown tokens and not so about the one field that
 * could mis-render: an [ActionClass] the client does not know decodes to [ActionClass.DIRECT],
 * while a missing or out-of-vocabulary [ActionState] is a refusal, never a guess.
 */
object ActionWire {

    /** The wire version written into every outgoing body. */
    const val VERSION = 1

    /** The bound on a single text line of a card. */
    const val MAX_LINE = 200

    /** The `target` lines a card is allowed to carry. */
    const val MAX_TARGET_LINES = 6

    /**
     * With isLenient off, unquoted keys or string values fail to parse instead of being guessed.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /** The error/code token pattern — applied to the wire value before it is kept at all. */
    private val TOKEN = Regex("[a-z0-9_]{1,64}")
    /** A message-catalog lookup key: dots, letters, digits and underscores. */
    private val KEY = Regex("[A-Za-z0-9_.]{1,80}")
    /** The capability id: letters, digits, underscores and dashes. */
    private val CAPABILITY = Regex("[A-Za-z0-9_-]+")

    /** The confirm body: version, action id and the capability. */
    fun encodeConfirm(actionId: String, capability: String): String = buildJsonObject {
        put("v", VERSION)
        put("actionId", id(actionId))
        put("capability", capability)
    }.toString()

    /** The cancel body: no capability. */
    fun encodeCancel(actionId: String): String =
        buildJsonObject { put("v", VERSION); put("actionId", id(actionId)) }.toString()

    /**
     * The result body. `code` is omitted when null,
     * `undo` only present when it is true.
     */
    fun encodeResult(actionId: String, ok: Boolean, code: String?, undo: Boolean): String =
        buildJsonObject {
            put("v", VERSION)
            put("actionId", id(actionId))
            put("ok", ok)
            if (code != null) put("code", code)
            if (undo) put("undo", true)
        }.toString()

    private fun id(value: String): String {
        // Outgoing ids must be 1..128 chars with no NUL; a violation throws
        // IllegalArgumentException before any body is built.
        require(value.isNotEmpty() && value.length <= 128 && '\u0000' !in value) { "actionId" }
        return value
    }

    /**
     * Decodes the `card` object of a reply into an [ActionCard].
     *
     * Returns null rather than throwing, both when there is no card and when it fails to decode.
     */
    fun decodeAnswer(text: String): ActionCard? = runCatching {
        // A non-object root throws ClassCastException, which runCatching turns into null like any
        // parse failure.
        val root = json.parseToJsonElement(text) as JsonObject
        val card = (root["card"] as? JsonObject) ?: return null
        card(card)
    }.getOrNull()

    /** The `code` token a reply carries. Null when there is no usable token. */
    fun decodeCode(text: String): String? = runCatching {
        // Any parse failure or non-object root yields null, as does a non-string code or one not
        // matching TOKEN.
        val root = json.parseToJsonElement(text) as JsonObject
        (root["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(TOKEN::matches)
    }.getOrNull()

    /** One card, validated into bounded fields. */
    fun card(o: JsonObject): ActionCard {
        // A tool value that fails TOKEN counts as absent, so a malformed tool falls back to kind
        // before the card is refused.
        val tool = token(o["tool"]) ?: token(o["kind"]) ?: throw IllegalArgumentException("tool")
        // Inbound ids are bounded at 128 like outgoing ones, but an empty id is accepted here.
        val actionId = str(o["id"])?.takeIf { it.length <= 128 } ?: throw IllegalArgumentException("id")
        return ActionCard(
            id = actionId,
            chat = token(o["chat"]) ?: "summary",
            tool = tool,
            cls = ActionClass.of(str(o["class"])) ?: ActionClass.DIRECT,
            scope = token(o["scope"]) ?: "server",
            titleKey = str(o["titleKey"])?.takeIf(KEY::matches),
            title = str(o["title"])?.take(MAX_LINE)?.takeIf(String::isNotBlank),
            target = orEmpty(o["target"] as? JsonArray)
                .mapNotNull { str(it)?.take(MAX_LINE) }
                .take(MAX_TARGET_LINES),
            summary = str(o["summary"])?.take(400)?.takeIf(String::isNotBlank),
            consequenceKey = str(o["consequenceKey"])?.takeIf(KEY::matches),
            // A bound line, the same bound as every other line of the card.
            audience = str(o["audience"])?.take(MAX_LINE),
            verbKey = str(o["verbKey"])?.takeIf(KEY::matches),
            // A missing or out-of-vocabulary state has no honest display — refuse the frame
            // rather than render one the server did not send.
            state = ActionState.of(str(o["state"])) ?: throw IllegalArgumentException("state"),
            code = token(o["code"]) ?: token(o["error"]),
            expiresAt = long_(o["expiresAt"]),
            undoable = bool(o["undoable"]) ?: bool(o["undo"]) ?: false,
            undoOf = str(o["undoOf"])?.takeIf { it.length <= 128 },
            at = long_(o["at"]) ?: 0L,
        )
    }

    /**
     * An action event: `{"card": ActionCard, "client"?: ClientEnvelope}`, or a bare card.
     *
     * `client`'s `id` is reconciled against the card's: an envelope for a different action
     * is treated as absent, as is one that fails to decode.
     */
    fun decodeActionEvent(data: String): Pair<ActionCard, ClientEnvelope?> {
        // Malformed JSON throws too, since SerializationException is an IllegalArgumentException,
        // so callers see one exception type.
        val root = json.parseToJsonElement(data) as? JsonObject ?: throw IllegalArgumentException("event")
        // Accept the wrapper object OR the bare card.
        val card = card((root["card"] as? JsonObject) ?: root)
        // A broken envelope never fails the event; it is dropped and the card still renders.
        val client = (root["client"] as? JsonObject)?.let { object_ ->
            runCatching { envelope(object_) }.getOrNull()
        }
        // The envelope is only kept when it names the same action as the card.
        return card to client?.takeIf { it.id == card.id }
    }

    /**
     * A confirm event: `{"card": ActionCard, "capability": "..."}`. Returns the card
     * to render and the capability the confirm body must carry.
     *
     * The capability is bound-checked before it is kept: an over-long or illegal-character token
     * makes the whole frame a refusal.
     */
    fun decodeConfirmEvent(data: String): Pair<ActionCard, String> {
        val root = json.parseToJsonElement(data) as? JsonObject ?: throw IllegalArgumentException("event")
        // Unlike an action event, a confirm frame must use the wrapper; a bare card is refused.
        val card = card((root["card"] as? JsonObject) ?: throw IllegalArgumentException("card"))
        // Length is 16..128 inclusive: a 15-character capability, or one containing a dot or
        // space, refuses the whole frame.
        val capability = str(root["capability"])
            ?.takeIf { it.length in 16..128 && CAPABILITY.matches(it) }
            ?: throw IllegalArgumentException("capability")
        return card to capability
    }

    /** One [ClientEnvelope]; every field but `args` is required. */
    fun envelope(o: JsonObject): ClientEnvelope {
        // principal must be a JSON object; any other type refuses the envelope.
        val p = (o["principal"] as? JsonObject) ?: throw IllegalArgumentException("principal")
        return ClientEnvelope(
            id = str(o["id"]) ?: throw IllegalArgumentException("id"),
            tool = token(o["tool"]) ?: throw IllegalArgumentException("tool"),
            args = (o["args"] as? JsonObject) ?: JsonObject(emptyMap()),
            principal = ActionPrincipal(
                deviceId = str(p["deviceId"]) ?: throw IllegalArgumentException("deviceId"),
                accountId = str(p["accountId"]) ?: throw IllegalArgumentException("accountId"),
                bindingVersion = long_(p["bindingVersion"]) ?: throw IllegalArgumentException("bindingVersion"),
            ),
            turn = str(o["turn"]) ?: throw IllegalArgumentException("turn"),
            expiresAt = long_(o["expiresAt"]) ?: throw IllegalArgumentException("expiresAt"),
        )
    }

    // -- Field readers: each returns null on a mistyped field, NEVER a coerced one.

    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { '\u0000' !in it }

    /**
     * matches needs the whole string to fit, so "Tool" or "a-b" is not a token.
     */
    private fun token(e: JsonElement?): String? = str(e)?.takeIf(TOKEN::matches)

    private fun long_(e: JsonElement?): Long? {
        val p = e as? JsonPrimitive ?: return null
        // JsonNull and quoted numbers such as "5" both yield null rather than a coerced value, so
        // a string-typed field never passes as a number.
        if (p.isString || e is JsonNull) return null
        // Fractional, out-of-range and negative values also read as null: 1.5 and -1 both give
        // null.
        return p.longOrNull?.takeIf { it >= 0 }
    }

    private fun bool(e: JsonElement?): Boolean? {
        val p = e as? JsonPrimitive ?: return null
        // A quoted "true" is refused; numbers give null through booleanOrNull, so only a bare true
        // or false is kept.
        return if (p.isString) null else p.booleanOrNull
    }

    /**
     * A missing or non-array target reads as no lines.
     */
    private fun orEmpty(a: JsonArray?): List<JsonElement> = a ?: emptyList()
}
