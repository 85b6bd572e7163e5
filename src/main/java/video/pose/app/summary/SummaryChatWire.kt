/*
 * Builds versioned JSON request bodies for the summary chat and turns server replies and stream
 * events into typed models. Every request passes through obj, which checks the group and writes
 * "v" and "group" before the caller's fields. Reply decoders go through body, which enforces a 1
 * MiB cap and an object root, then read fields with shared accessors that reject mistyped values,
 * such as a number sent as a string or a negative count. A bad row inside a list is caught and
 * dropped. A missing required top-level field throws IllegalArgumentException. decodeEvent handles
 * one stream event per call.
 */
package video.pose.app.summary

import java.net.URI
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.support.ActionWire

/**
 * Encodes summary-chat requests and decodes its size-bounded responses and stream events.
 */
object SummaryChatWire {
    /**
     * Unknown keys are ignored, so extra server fields never fail decoding. Non-lenient parsing
     * rejects relaxed syntax such as unquoted keys.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = false }
    /**
     * Lowercase machine tokens such as tool names, kinds and error codes. A value outside this
     * pattern is discarded or rejected by the caller.
     */
    private val TOKEN = Regex("[a-z0-9_]{1,64}")
    /**
     * Message keys start with a letter, may contain dots, and are at most 64 characters long.
     */
    private val KEY = Regex("[A-Za-z][A-Za-z0-9_.]{0,63}")
    /**
     * Only these event types are decoded. decodeEvent returns null for any other type before it
     * checks the size or parses the data.
     */
    private val EVENTS = setOf("turn", "stage", "delta", "citation", "action", "confirm", "escalate", "done", "error")
    /**
     * States a thread turn from the server may not keep. turn() replaces them as if the state were
     * unknown.
     */
    private val LOCAL_STATES = setOf(ChatTurnState.NOT_SENT, ChatTurnState.TOO_MANY, ChatTurnState.NO_RESPONSE)

    /**
     * The limit is clamped to the range 1 to 50, so 0 is sent as 1 and 500 is sent as 50.
     */
    fun encodeQuery(group: String, before: String?, limit: Int): String = obj(group) {
        // A cursor that is not a decimal long, for example "abc", leaves the request without a
        // before field instead of failing.
        cursor(before)?.let { put("before", it) }
        put("limit", limit.coerceIn(1, 50))
    }

    fun encodeSend(request: ChatSend): String {
        // Text must be non-blank and at most 2000 characters long.
        require(request.text.isNotBlank() && request.text.length <= 2000) { "text" }
        // This check applies even when a day is present, although dayStartMs is then not sent.
        require(request.dayStartMs >= 0) { "day" }
        // The "fixPast" intent and a factId must appear together. Either one without the other
        // fails, while neither passes.
        require((request.intent == "fixPast") == (request.factId != null)) { "fixPast" }
        return obj(request.group) {
            val day = request.day
            // A calendar day, when given, replaces dayStartMs in the body.
            if (day != null) put("day", day.toString()) else put("dayStartMs", request.dayStartMs)
            put("text", request.text)
            put("lang", request.lang)
            request.timeZone?.let { put("timeZone", it) }
            request.sourceVersion?.let { put("sourceVersion", it) }
            request.intent?.let { put("intent", it) }
            request.factId?.let { put("factId", it) }
        }
    }

    /**
     * Produces a body holding only the version tag and the group.
     */
    fun encodeGroup(group: String): String = obj(group){}
    fun encodeUndo(group: String, actionId: String): String {
        // These are the same bounds optionalId applies to ids on decode, so any id the decoder
        // accepts can be sent back here.
        require(actionId.isNotEmpty() && actionId.length <= 128 && '\u0000' !in actionId) { "actionId" }
        return obj(group) { put("actionId", actionId) }
    }

    fun encodeVersions(group: String, dayStartMs: Long, before: String?): String = obj(group) {
        put("dayStartMs", dayStartMs)
        cursor(before)?.let { put("before", it) }
    }
    /** A decimal paging cursor, sent on as a JSON number. */
    private fun cursor(value: String?): Long? = value?.toLongOrNull()

    fun encodeRestore(group: String, dayStartMs: Long, version: Long, baseVersion: Long): String = obj(group) {
        put("dayStartMs", dayStartMs)
        put("version", version)
        put("baseVersion", baseVersion)
    }

    private fun obj(group: String, body: JsonObjectBuilder.() -> Unit): String {
        // The group must be non-empty, at most 512 characters, and contain no NUL character.
        require(group.isNotEmpty() && group.length <= 512 && '\u0000' !in group) { "group" }
        return buildJsonObject {
            // The version tag and group are written before the caller's body runs.
            put("v", "summary-chat-v1"); put("group", group); body()
        }.toString()
    }

    fun decodeThread(text: String): ChatThreadPage {
        val root = body(text)
        val turns = root["turns"] as? JsonArray ?: throw IllegalArgumentException("turns")
        // Only a JSON boolean counts. A missing value, null, or the string "false" all leave the
        // thread enabled.
        val enabled = (root["enabled"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: true
        return ChatThreadPage(
            enabled = enabled,
            turns = turns.mapNotNull { (it as? JsonObject)?.let { o -> runCatching { turn(o) }.getOrNull() } },
            next = cursor(root["next"]),
            // At most 200 aliases are kept; a malformed row is skipped.
            aliases = (root["aliases"] as? JsonArray).orEmpty().mapNotNull { row ->
                (row as? JsonObject)?.let {
                    // Both ends are trimmed before being cut to 80 characters, so padding does not
                    // count toward the limit.
                    val from = (it["from"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()?.take(80)
                    val to = (it["to"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()?.take(80)
                    // Rows that are empty after trimming, or that map a name to itself, are
                    // dropped.
                    if (from.isNullOrEmpty() || to.isNullOrEmpty() || from == to) null else ChatAlias(from, to)
                }
            }.take(200),
        )
    }

    /**
     * Each skipped row needs a readable day, taken from "day" or else from "dayStartMs". The
     * editor name is optional.
     */
    fun decodeUndo(text: String): ChatUndo {
        val root = body(text)
        return ChatUndo(
            skipped = root["skipped"].list { row ->
                day(row["day"] ?: row["dayStartMs"])?.let { ChatUndo.SkippedDay(it, row.name("editedBy")) }
            },
            // An absent or undecodable card decodes as no card.
            card = root.obj("card")?.let { runCatching { it.card() }.getOrNull() },
        )
    }

    fun decodeVersions(text: String): SummaryVersions {
        val root = body(text)
        // A missing versions array throws, while a bad individual row is dropped further down.
        val rows = root["versions"] as? JsonArray ?: throw IllegalArgumentException("versions")
        return SummaryVersions(
            current = root.time("current") ?: throw IllegalArgumentException("current"),
            versions = rows.mapNotNull { row ->
                (row as? JsonObject)?.let { runCatching { version(it) }.getOrNull() }
            },
            next = cursor(root["next"]),
        )
    }

    /**
     * The version number is required, while updatedAt may be absent or invalid and then decodes as
     * null.
     */
    fun decodeWrite(text: String) = body(text).let { root ->
        SummaryVersionWrite(
            version = root.time("version") ?: throw IllegalArgumentException("version"),
            updatedAt = root.time("updatedAt"),
        )
    }

    /**
     * This skips body's size cap. Fields come from a nested "details" object when one exists,
     * otherwise from the root. An unparsable or non-object body yields a conflict with no version
     * or editor.
     */
    fun decodeConflict(text: String): ChatFetch.Conflict = runCatching {
        val root = json.parseToJsonElement(text) as JsonObject
        val details = root.obj("details") ?: root
        ChatFetch.Conflict(
            details.time("currentVersion"),
            details.name("editedBy"),
            root.optString("code")?.takeIf { TOKEN.matches(it) },
        )
    }.getOrDefault(ChatFetch.Conflict(null, null))
    /**
     * Returns null for an unparsable body, a missing code, or a code outside TOKEN.
     */
    fun decodeCode(text: String): String? = runCatching {
        (json.parseToJsonElement(text) as JsonObject).optString("code")?.takeIf { TOKEN.matches(it) }
    }.getOrNull()

    fun decodeEvent(type: String, data: String): ChatEvent? {
        if (type !in EVENTS) return null
        // The limit counts characters, not bytes: 128 × 1024 = 131072.
        require(data.length <= 128 * 1024) { "event size" }
        // Malformed JSON throws from the parser. Valid JSON that is not an object throws here.
        val o = json.parseToJsonElement(data) as? JsonObject ?: throw IllegalArgumentException("event")
        // Newer id keys are tried first, with older keys as a fallback. The user turn id is
        // optional, but a missing assistant id throws.
        return when (type) {
            "turn" -> ChatEvent.Turn(
                optionalId(o["userTurnId"] ?: o["userTurn"]),
                optionalId(o["assistantTurnId"] ?: o["turn"]) ?: throw IllegalArgumentException("turn"),
            )
            "stage" -> ChatEvent.Stage(ChatStage(
                ChatStageKind.of(o.string("k")) ?: return null,
                o.int_("found"),
                (o["topic"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.take(80)?.takeIf(String::isNotBlank),
            ))
            "delta" -> ChatEvent.Delta(o.string("text"))
            "citation" -> o.citation()?.let(ChatEvent::Citation)
            "action" -> {
                // A card is required here. The client envelope is kept only when it decodes and
                // its id matches the card's id. Otherwise the action carries no envelope.
                val action = (o.obj("card") ?: throw IllegalArgumentException("card")).card()
                ChatEvent.Action(action,
                    o.obj("client")?.let { runCatching { ActionWire.envelope(it) }.getOrNull() }
                        ?.takeIf { it.id == action.id })
            }
            "confirm" -> ActionWire.decodeConfirmEvent(data).let { (env, server) -> ChatEvent.Confirm(env, server) }
            "escalate" -> ChatEvent.Escalate
            "done" -> ChatEvent.Done(optionalId(o["assistantTurnId"] ?: o["turn"]))
            // A missing or malformed code falls back to "error".
            "error" -> ChatEvent.Error((o["code"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.takeIf { TOKEN.matches(it) } ?: "error")
            else -> null
        }
    }

    /**
     * An action turn skips text and state decoding and is always COMPLETED, with its single card
     * as the only action.
     */
    private fun turn(o: JsonObject): ChatTurn {
        val role = ChatRole.of(o.string("role")) ?: throw IllegalArgumentException("role")
        if (role == ChatRole.ACTION) return ChatTurn(o.id("id"), role, o.time("at") ?: 0,
            "", ChatTurnState.COMPLETED, actions = listOf((o.obj("card") ?: throw IllegalArgumentException("card")).card()))
        // A known, non-local server state is kept as is. A local-only, unknown or missing state
        // becomes STOPPED when "stopped" is true, and FAILED otherwise.
        val state = (o["state"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?.let { ChatTurnState.of(it) }?.takeIf { it !in LOCAL_STATES }
            ?: if (o.bool("stopped") == true) ChatTurnState.STOPPED else ChatTurnState.FAILED
        val text = (o["text"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: ""
        // Text over 65536 characters throws, which drops the whole turn inside decodeThread.
        require(text.length <= 64 * 1024) { "text" }
        // At most 16 citations are kept. An action row may be the card itself or wrap it under
        // "card".
        return ChatTurn(o.id("id"), role, o.time("at") ?: 0, text, state,
            citations = (o["citations"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { c -> runCatching { c.citation() }.getOrNull() } }.take(16),
            actions = (o["actions"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { a -> runCatching { (a["card"] as? JsonObject ?: a).card() }.getOrNull() } },
        )
    }

    private fun JsonObject.citation(): ChatCitation? {
        // A missing or negative n, or a kind outside TOKEN, throws. A turn drops such a citation,
        // while a citation event fails.
        val n = int_("n") ?: throw IllegalArgumentException("n")
        val kind = string("kind").takeIf { TOKEN.matches(it) } ?: throw IllegalArgumentException("kind")
        val webObject = obj("web")
        val web = if (webObject != null) {
            val url = webObject.string("url")
            // A web source without an http(s) URL makes the whole citation null, not just the web
            // part.
            if (!url.startsWith("https://") && !url.startsWith("http://")) return null
            // The domain is not checked for string type, so a numeric domain is used as its text.
            // When the domain is absent, the URL's host is used instead.
            ChatWebSource(url, (webObject["domain"] as? JsonPrimitive)?.content ?: hostOf(url),
                (webObject["title"] as? JsonPrimitive)?.content?.takeUnless(String::isBlank) ?: hostOf(url),
                // Only https favicons are kept.
                webObject.optString("favicon")?.takeIf { it.startsWith("https://") })
        } else null
        // Title and subtitle are cut to 200 characters. A blank subtitle becomes null, and "gone"
        // is true only for a JSON true.
        return ChatCitation(
            n, kind, optString("title")?.take(200) ?: "",
            time("dayStartMs"), runCatching { DaySummariesWire.link(get("link")) }.getOrNull(),
            optString("sub")?.take(200)?.takeUnless(String::isBlank), time("atMs"), web, bool("gone") == true,
            optString("day")?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.let {
                // A string shaped like a date but naming an impossible day passes the regex and
                // then becomes null here.
                runCatching { LocalDate.parse(it) }.getOrNull()
            },
        )
    }

    private fun JsonObject.card(): ActionCard {
        // A trimmed, non-blank string field of at most `max` characters.
        fun text(name: String, max: Int = 200) = (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)
            ?.content?.take(max)?.takeIf(String::isNotBlank)
        // Fact and days are read only from the detail object. Without detail, both are empty and
        // the card has no detail.
        val detail = obj("detail")
        val factObject = detail?.get("fact") as? JsonObject
        val fact = factObject?.let { f -> ActionFact(
            f.id("id"), f.string("text").take(200),
            f.optString("kind")?.takeIf { TOKEN.matches(it) },
            f.optString("subject")?.take(80)?.takeIf(String::isNotBlank),
        ) }
        // Days without a readable date are dropped by actionDay.
        val days = (detail?.get("days") as? JsonArray).orEmpty().mapNotNull { day -> (day as? JsonObject)?.let { actionDay(it) } }
        // id, tool, titleKey and state are required, and any failure throws. Up to four target
        // strings of at most 200 characters each are kept.
        return ActionCard(
            id("id"), text("tool", 64)?.takeIf { TOKEN.matches(it) } ?: throw IllegalArgumentException("tool"),
            text("titleKey", 64)?.takeIf { KEY.matches(it) } ?: throw IllegalArgumentException("titleKey"),
            CardState.of(string("state")) ?: throw IllegalArgumentException("state"),
            (this["target"] as? JsonArray).orEmpty().mapNotNull {
                (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.take(200)
            }.take(4),
            chat = text("chat", 16) ?: "summary",
            cls = text("class", 16) ?: "direct",
            scope = text("scope", 16) ?: "server",
            summary = text("summary"),
            consequenceKey = text("consequenceKey", 64)?.takeIf { KEY.matches(it) },
            verbKey = text("verbKey", 64)?.takeIf { KEY.matches(it) },
            code = text("code", 64)?.takeIf { TOKEN.matches(it) },
            undoable = bool("undoable") == true,
            undoOf = optionalId(this["undoOf"]),
            at = time("at") ?: 0,
            detail = detail?.let { SummaryCardDetail(
                days = days,
                fact = fact,
                mentions = it.int_("mentions") ?: 0,
            ) },
        )
    }

    /** One day of a card's detail; a row without a readable day is dropped. */
    private fun actionDay(o: JsonObject): ActionDay? {
        // "day" is preferred over "dayStartMs". The same element also feeds the third field, which
        // is non-null only when the day came as a number.
        val j = o["day"] ?: o["dayStartMs"] ?: return null
        val date = day(j) ?: return null
        return ActionDay(date, (o["changes"] as? JsonArray).orEmpty().mapNotNull { c ->
            (c as? JsonObject)?.let { runCatching { it.change() }.getOrNull() }
        }, (j as? JsonPrimitive)?.time())
    }

    /** A day given as an ISO date string or as a non-negative day start in milliseconds. */
    private fun day(j: JsonElement?): LocalDate? {
        val p = j as? JsonPrimitive ?: return null
        // Only the first ten characters are parsed, so a timestamp string with a time part still
        // yields its date.
        return if (p.isString) runCatching { LocalDate.parse(p.content.take(10)) }.getOrNull()
        else p.time()?.let { dayOf(it) }
    }

    /**
     * An unknown section drops the change. An unknown kind is passed on as whatever ChangeKind.of
     * returns.
     */
    private fun JsonObject.change(): ProposalChange? {
        return ProposalChange(
            section = ChangeSection.of(string("section")) ?: return null,
            kind = ChangeKind.of(string("kind")),
            index = int_("index"),
            name = optString("name"),
            before = optString("before"),
            after = optString("after"),
            linkBefore = runCatching { DaySummariesWire.link(get("beforeLink") ?: get("linkBefore")) }.getOrNull(),
            linkAfter = runCatching { DaySummariesWire.link(get("afterLink") ?: get("linkAfter")) }.getOrNull(),
        )
    }

    /**
     * An unknown or unrecognised origin falls back to AUTO. A missing time becomes 0.
     */
    private fun version(o: JsonObject) = SummaryVersion(
        o.time("version") ?: throw IllegalArgumentException("version"),
        VersionOrigin.of(o.string("origin")) ?: VersionOrigin.AUTO,
        o.name("by"), o.time("at") ?: 0,
    )

    /**
     * An unparsable URI or one without a host yields an empty string.
     */
    private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrDefault("") ?: ""

    private fun body(text: String): JsonObject {
        // The size is measured in UTF-8 bytes of the text, so multibyte characters count more than
        // once against the 1 MiB limit.
        require(text.toByteArray().size <= 1024 * 1024) { "response bytes" }
        return json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("not an object")
    }
    /**
     * Required string field. A missing, null or non-string value throws with the field name as the
     * message.
     */
    private fun JsonObject.string(name: String): String =
        (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: throw IllegalArgumentException(name)
    private fun JsonObject.optString(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
    private fun JsonObject.obj(name: String) = this[name] as? JsonObject
    /**
     * Required id with the same bounds as optionalId.
     */
    private fun JsonObject.id(name: String) = optionalId(this[name]) ?: throw IllegalArgumentException(name)
    /** A non-empty id of at most 128 characters without NUL. */
    private fun optionalId(element: JsonElement?): String? = (element as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.content?.takeIf { it.isNotEmpty() && it.length <= 128 && '\u0000' !in it }
    /**
     * Server paging tokens use id bounds. A numeric token arrives as its text, which encodeQuery
     * and encodeVersions turn back into a long.
     */
    private fun cursor(element: JsonElement?): String? = optionalId(element)
    /** A name may arrive as a string or as an object with a `name` field. */
    private fun JsonObject.name(n: String): String? = when (val el = get(n)) {
        is JsonObject -> (el["name"]?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content })
            ?.take(80)?.takeIf(String::isNotBlank).orEmpty()
        is JsonPrimitive -> el.takeIf(JsonPrimitive::isString)?.content?.take(80)?.takeIf(String::isNotBlank)
        else -> null
    }
    /**
     * Accepts only non-string, non-negative integers. For example, 1.5, "5" and -1 all give null.
     */
    private fun JsonElement?.time(): Long? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        ?.takeIf { it >= 0 }
    private fun JsonObject.time(n: String): Long? = get(n).time()
    /**
     * Same rules as time, but for values that fit in an Int.
     */
    private fun JsonObject.int_(n: String) = (get(n) as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        ?.takeIf { it >= 0 }
    /**
     * Only a JSON boolean is read, so the string "true" gives null.
     */
    private fun JsonObject.bool(n: String) = (get(n) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    private fun JsonArray?.orEmpty() = this ?: emptyList()
    /**
     * Non-object rows, and rows the mapper turns into null, are dropped. A missing or non-array
     * element gives an empty list.
     */
    private fun <T : Any> JsonElement?.list(map: (JsonObject) -> T?): List<T> =
        (this as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(map) }
}
