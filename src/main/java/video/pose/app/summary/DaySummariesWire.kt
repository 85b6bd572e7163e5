/*
 * Encodes the day-summary requests sent to the server and decodes its answers, history pages,
 * automation listings, delete results and error codes, validating each field it reads. The
 * decodeAnswer, decodeList and decodeDays decoders start from body, check required keys with has,
 * then read fields through the small string, bool, count, text, id and language readers, which
 * throw IllegalArgumentException carrying the field name. Every encoder checks the group first,
 * and where given the language and zone, before building JSON with buildJsonObject. Nested rows
 * reuse the same readers, so a change to one reader affects every decoder.
 */
package video.pose.app.summary

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.app.captions.CAPTION_LANGUAGES
import video.pose.app.captions.CaptionStatus
import video.pose.app.media.HttpReplayManifest

/**
 * Strict **`day-summary-v1`** wire codec for the AI day summaries. Responses are UTF-8 JSON, at most **512 KiB**,
 * and must contain no lone surrogate or U+FFFD. Requests use **`{v, group}`** plus either the stored
 * **`dayStartMs`** key or the device-local **`day`** fallback.
 */
internal object DaySummariesWire {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }
    /**
     * Compared with the UTF-8 encoded size, not the char count: 300,000 chars that each take two
     * UTF-8 bytes make 600,000 bytes and are rejected.
     */
    private const val MAX_BODY_BYTES = 512 * 1024
    /**
     * The character limits below are compared with String.length, so they count UTF-16 units and a
     * surrogate pair counts as two.
     */
    private const val MAX_TEXT = 1_600
    private const val MAX_POINT = 400
    private const val MAX_SUBJECT = 160
    private const val MAX_LEAD = 160
    /**
     * Row caps for points, people, person points and actions throw when exceeded rather than
     * truncating the list.
     */
    private const val MAX_POINTS = 10
    private const val MAX_PEOPLE = 8
    private const val MAX_PERSON_POINTS = 3
    private const val MAX_NAME = 80
    private const val MAX_ACTIONS = 5
    private const val MAX_ACTION = 240
    /**
     * Unlike the other text limits, editor names longer than this are cut with take rather than
     * rejected.
     */
    private const val MAX_EDITOR = 80
    /**
     * An outgoing zone name longer than this makes zone return null, so optional timeZone fields
     * are left out.
     */
    private const val MAX_TIMEZONE = 64
    /**
     * Ids and groups share the 512 limit, and both also refuse any NUL character.
     */
    private const val MAX_ID = 512
    private const val MAX_GROUP = 512
    /** BCP-47-style language tag shape. */
    private val lang = Regex("""[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8}){0,3}""")
    /** Stable lowercase token for codes, reasons and origins. */
    private val token = Regex("""[a-z0-9_]{1,64}""")
    /** Exact civil day shape, checked before [LocalDate.parse]. */
    private val day = Regex("""\d{4}-\d{2}-\d{2}""")

    /**
     * Builds one strict query request. A language outside [CAPTION_LANGUAGES] or a malformed group is rejected
     * before transport; `lang` is optional.
     */
    fun encodeQuery(group: String, day: SummaryDay, lang: String?): String = encode(group, day, lang)

    /**
     * Builds one strict generate request. Beyond [encodeQuery] it optionally carries [baseVersion], clamped at zero.
     */
    fun encodeGenerate(group: String, day: SummaryDay, lang: String?, baseVersion: Long? = null): String =
        encode(group, day, lang, baseVersion)

    /**
     * Shared by encodeQuery and encodeGenerate. A stored day is sent by its dayStartMs key;
     * otherwise its civil date is sent as day, so exactly one of the two keys appears.
     */
    private fun encode(group: String, day: SummaryDay, lang: String?, baseVersion: Long? = null): String {
        requireGroup(group)
        // startMs is checked even when the day is not stored and its value is not sent.
        require(day.startMs >= 0) { "day" }
        if (lang != null) require(lang in CAPTION_LANGUAGES) { "summary language" }
        return buildJsonObject {
            put("v", "day-summary-v1"); put("group", group)
            if (day.stored) put("dayStartMs", day.startMs) else put("day", day.date.toString())
            if (lang != null) put("lang", lang)
            // A negative base version such as -3 is sent as 0.
            if (baseVersion != null) put("baseVersion", baseVersion.coerceAtLeast(0))
        }.toString()
    }

    /**
     * Required top-level fields are read strictly and fail the whole answer; pendingMedia, and
     * version and editedAt inside rows, fall back quietly when malformed.
     */
    fun decodeAnswer(text: String): DaySummariesAnswer {
        val root = body(text)
        // has only checks presence; types are checked by the readers below, and homeZone and the
        // window keys are checked by zone and window.
        root.has("v", "enabled", "stale", "pendingVoice", "content", "summaries")
        require(root.string("v") == "day-summary-v1") { "version" }
        val summaries = root["summaries"] as? JsonArray ?: throw IllegalArgumentException("summaries")
        require(summaries.size <= 2) { "summaries count" }
        val enabled = root.bool("enabled")
        val stale = root.bool("stale")
        // pendingVoice must be a non-negative JSON integer, not a string.
        val pendingRaw = count(root["pendingVoice"] ?: throw IllegalArgumentException("pendingVoice"), "pendingVoice")
        // pendingMedia is forgiving: absent, null, negative or string values all become 0 because
        // the throw from count is caught.
        val pendingMediaRaw = runCatching {
            optionalCount(root["pendingMedia"], "pendingMedia") ?: 0L
        }.getOrDefault(0L)
        // A non-object row throws and fails the whole answer, unlike decodeList, which drops bad
        // items.
        val rows = summaries.map { (it as? JsonObject ?: throw IllegalArgumentException("summary row")).row() }
        val content = DayContent.of(root.string("content"))
            ?: throw IllegalArgumentException("content")
        // The window comes from the top-level dayStartMs, dayEndMs, day and tz fields.
        val day = root.window()
        val homeZone = root.zone("homeZone")
        // Counts above Int.MAX_VALUE are capped before toInt, so 3,000,000,000 becomes
        // 2,147,483,647 rather than wrapping negative.
        return DaySummariesAnswer(
            enabled, stale,
            pendingVoice = pendingRaw.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            summaries = rows,
            content = content, window = day,
            homeZone = homeZone,
            pendingMedia = pendingMediaRaw.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
    }

    /** Reads the fixed day window; [stored] marks it as a server-stored day. */
    private fun JsonObject.window(stored: Boolean = true): SummaryDay {
        // All four window keys are required; tz must be a zone name that zoneOrNull accepts.
        has("dayStartMs", "dayEndMs", "day", "tz")
        val start = count(this["dayStartMs"] ?: throw IllegalArgumentException("dayStartMs"), "dayStartMs")
        val end = count(this["dayEndMs"] ?: throw IllegalArgumentException("dayEndMs"), "dayEndMs")
        // An empty or reversed window, such as start 100 with end 100, is rejected.
        require(end > start) { "window" }
        return SummaryDay(
            startMs = start, endMs = end, date = date("day"),
            zone = zone("tz"), stored = stored,
        )
    }

    /** A strict `YYYY-MM-DD` field decoded to a real day. */
    private fun JsonObject.date(name: String): LocalDate {
        val raw = string(name)
        // The regex refuses shapes such as a one-digit month before parsing; a shape-correct but
        // impossible value such as month 13 or day 32 fails in LocalDate.parse and is rethrown
        // with the field name.
        require(day.matches(raw)) { name }
        return runCatching { LocalDate.parse(raw) }.getOrElse { throw IllegalArgumentException(name) }
    }

    /** A strict IANA-zone field decoded or rejected. */
    private fun JsonObject.zone(name: String): ZoneId = zoneOrNull(string(name))
        ?: throw IllegalArgumentException(name)

    /**
     * Builds one strict history request: `{v, group, lang, before, limit, timeZone?}`. An unusable [timeZone]
     * is left out.
     */
    fun encodeList(group: String, lang: String?, before: Long?, limit: Int, timeZone: String?): String {
        requireGroup(group)
        // The 1..30 range matches the 30-item cap that decodeList enforces on a page.
        require(limit in 1..30) { "limit" }
        if (lang != null) require(lang in CAPTION_LANGUAGES) { "summary language" }
        before?.let { require(it >= 0) { "before" } }
        return buildJsonObject {
            put("v", "day-summary-v1"); put("group", group)
            // lang and before are always written; put with a null value writes JSON null, so the
            // server sees explicit nulls rather than missing keys.
            put("lang", lang); put("before", before); put("limit", limit)
            // zone only checks emptiness, length and surrogates, not that the name is a real zone;
            // an unusable name is dropped silently.
            zone(timeZone)?.let { put("timeZone", it) }
        }.toString()
    }

    /**
     * Builds one strict batch day request: `{v, group, days:[YYYY-MM-DD…], timeZone?}` with at most 31 days.
     */
    fun encodeDays(group: String, days: List<LocalDate>, timeZone: String?): String {
        requireGroup(group)
        // An empty list is allowed and is sent as days: [].
        require(days.size <= 31) { "days" }
        return buildJsonObject {
            put("v", "day-summary-v1"); put("group", group)
            // LocalDate.toString gives the ISO yyyy-MM-dd form for four-digit years.
            putJsonArray("days") { days.forEach { add(it.toString()) } }
            zone(timeZone)?.let { put("timeZone", it) }
        }.toString()
    }

    /**
     * Builds one strict automation-save body: `{v, group, auto, timeZone}`; the zone is required here.
     */
    fun encodeSettings(group: String, auto: Boolean, timeZone: String): String {
        requireGroup(group)
        // Unlike encodeList, an unusable zone fails here instead of being left out.
        val home = zone(timeZone) ?: throw IllegalArgumentException("timeZone")
        return buildJsonObject {
            put("v", "day-summary-v1"); put("group", group)
            put("auto", auto); put("timeZone", home)
        }.toString()
    }

    /**
     * Decodes one top-level unique-key `day-summary-v1` history page (`items`, `next`, `homeZone`); items that
     * fail to decode are skipped.
     */
    fun decodeList(text: String): DaySummaryList {
        val root = body(text)
        // homeZone is not listed here, but root.zone reads it below and throws when it is missing.
        root.has("v", "enabled", "items")
        require(root.string("v") == "day-summary-v1") { "version" }
        val items = root["items"] as? JsonArray ?: throw IllegalArgumentException("items")
        // More than 30 items fails the whole page instead of truncating it.
        require(items.size <= 30) { "items count" }
        val enabled = root.bool("enabled")
        // Non-object items and items whose listItem throws are dropped, so rows can be shorter
        // than items.
        val rows = items.mapNotNull {
            val total = it as? JsonObject ?: return@mapNotNull null
            runCatching { total.listItem() }.getOrNull()
        }
        // next is null when absent or null; a negative or string next fails the whole page.
        val next = optionalCount(root["next"], "next")
        val homeZone = root.zone("homeZone")
        return DaySummaryList(enabled, rows, next, homeZone)
    }

    /**
     * Decodes one strict `day-summary-v1` automation listing: a `days` array where every row carries an exact
     * civil `day` and a `made` boolean, optionally an explicit `shown` flag. A row without `shown` falls back to
     * `made || content == enough`. `auto`, `owner`, `homeZone` and `today` come from the top level, and
     * `nextAutoAt` is the optional next automatic run.
     */
    fun decodeDays(text: String): DaySummaryDays {
        val root = body(text)
        root.has("v", "enabled", "auto", "owner", "homeZone", "today", "days")
        require(root.string("v") == "day-summary-v1") { "version" }
        val days = root["days"] as? JsonArray ?: throw IllegalArgumentException("days")
        // The 31-row cap matches the 31-day limit of encodeDays.
        require(days.size <= 31) { "days count" }
        val enabled = root.bool("enabled")
        val auto = root.bool("auto")
        val owner = root.bool("owner")
        // The home zone is validated as a ZoneId, but only its id string is kept.
        val ownerZone = root.zone("homeZone").id
        val today = root.date("today")
        val info = days.map { raw ->
            val row = raw as? JsonObject ?: throw IllegalArgumentException("day")
            // Unlike window, tz is not required on a row, and any bad required field fails the
            // whole listing.
            row.has("dayStartMs", "dayEndMs", "day", "content", "made")
            val content = DayContent.of(row.string("content")) ?: throw IllegalArgumentException("content")
            val madeFlag = row.bool("made")
            val startMs = count(row["dayStartMs"] ?: throw IllegalArgumentException("dayStartMs"), "dayStartMs")
            val endMs = count(row["dayEndMs"] ?: throw IllegalArgumentException("dayEndMs"), "dayEndMs")
            require(endMs > startMs) { "window" }
            // Rows without `shown` count as shown when made or with enough content.
            val shown = if ("shown" in row) row.bool("shown") else (madeFlag || content == DayContent.ENOUGH)
            val day = row.date("day")
            // A missing, non-string or unparseable tz becomes null instead of failing the row.
            val zone = (row["tz"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.content?.let(::zoneOrNull)
            DaySummaryDayInfo(
                dayStartMs = startMs, content = content, made = madeFlag,
                shown = shown, day = day, dayEndMs = endMs, tz = zone,
            )
        }
        // nextAutoAt is optional, but a negative or string value throws and fails the listing.
        return DaySummaryDays(enabled, auto, owner, ownerZone, info, optionalCount(root["nextAutoAt"], "nextAutoAt"), today)
    }

    /**
     * History row for decodeList; any throw here drops only this item. Unlike row, it needs a full
     * window plus title, overview and updatedAt.
     */
    private fun JsonObject.listItem(): DaySummaryListItem {
        has("title", "overview", "updatedAt")
        val window = window()
        // translated defaults to false only when absent, and a non-boolean value throws; origin
        // falls back to "auto" when missing, not a string, or not a token, such as "Auto".
        return DaySummaryListItem(
            dayStartMs = window.startMs,
            dayEndMs = window.endMs,
            day = window.date,
            tz = window.zone,
            sourceLang = language(this["sourceLang"]),
            lang = language(this["lang"]),
            translated = if ("translated" in this) bool("translated") else false,
            title = text("title", MAX_SUBJECT),
            overview = text("overview", MAX_TEXT),
            counts = counts(this["counts"]),
            origin = (this["origin"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.content?.takeIf { token.matches(it) } ?: "auto",
            updatedAt = count(this["updatedAt"] ?: throw IllegalArgumentException("updatedAt"), "updatedAt"),
        )
    }

    /** Builds a strict delete body: `{v, group, dayStartMs}`. */
    fun encodeDelete(group: String, dayStartMs: Long): String {
        requireGroup(group)
        return buildJsonObject {
            put("v", "day-summary-v1"); put("group", group)
            put("dayStartMs", dayStartMs)
        }.toString()
    }

    /** Decodes one `{"deleted": bool}` delete response. */
    fun decodeDeleted(text: String): Boolean =
        ((Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("delete"))["deleted"]
            as? JsonPrimitive)?.booleanOrNull ?: throw IllegalArgumentException("deleted")

    /** Extracts a stable error-code token, or null when absent or malformed. */
    fun decodeCode(text: String): String? = runCatching {
        // Any parse failure is caught by runCatching and gives null, and so does a code such as
        // "Quota-Hit" that fails the token shape.
        val total = Json.parseToJsonElement(text) as? JsonObject ?: return null
        (total["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { token.matches(it) }
    }.getOrNull()

    private fun JsonObject.row(): DaySummaryRow {
        val fields = keys
        // Only status and updatedAt are required; lang, reason, summary, counts and the edit
        // fields may be absent.
        require(fields.containsAll(setOf("status", "updatedAt"))) { "summary row fields" }
        val language = language(this["lang"])
        // status must be a name that CaptionStatus.of maps; otherwise the row, and so the answer,
        // fails.
        val status = CaptionStatus.of(string("status")) ?: throw IllegalArgumentException("status")
        val reason = reason(this["reason"])
        val sourceLang = language(this["sourceLang"])
        // An absent or null summary gives null, but a malformed one throws.
        val summary = content(this["summary"])
        val counts = counts(this["counts"])
        val updatedAt = count(this["updatedAt"] ?: throw IllegalArgumentException("updatedAt"), "updatedAt")
        // A missing, negative or string version becomes 0 instead of failing the row.
        val version = runCatching { optionalCount(this["version"], "version") ?: 0L }.getOrDefault(0L)
        // Only a JSON boolean literal counts; the string "true" and any other value give false.
        val edited = ((this["edited"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull) ?: false
        val editedBy = editor(this["editedBy"])
        // A malformed editedAt gives null rather than failing the row.
        val editedAt = runCatching { optionalCount(this["editedAt"], "editedAt") }.getOrNull()
        return DaySummaryRow(
            language, status, reason, sourceLang, summary, counts,
            updatedAt, version, edited, editedBy, editedAt,
        )
    }

    /** A string, an object with `name`, or null/absent; an object without a usable `name` yields an empty name. */
    private fun editor(element: JsonElement?): String? = when (element) {
        // Arrays and non-string primitives also yield null. A string is cut to MAX_EDITOR before
        // the blank and surrogate checks, so a cut that splits a surrogate pair makes the name
        // null.
        null, JsonNull -> null
        is JsonPrimitive -> element.takeIf { it.isString }?.content?.take(MAX_EDITOR)
            ?.takeIf { it.isNotBlank() && it.wellFormed() }
        is JsonObject -> ((element["name"] as? JsonPrimitive)?.takeIf { it.isString }
            ?.content?.take(MAX_EDITOR)?.takeIf { it.isNotBlank() && it.wellFormed() }).orEmpty()
        else -> null
    }

    private fun content(element: JsonElement?): DaySummaryContent? {
        if (element == null || element is JsonNull) return null
        val value = element as? JsonObject ?: throw IllegalArgumentException("summary")
        // Title, overview and points are required; people and actions are optional.
        value.has("title", "overview", "points")
        val title = value.text("title", MAX_SUBJECT)
        val overview = value.text("overview", MAX_TEXT)
        val points = points(value["points"], "points", MAX_POINTS, MAX_POINT)
        // A missing or non-array people value is treated as an empty list.
        val peopleArr = value["people"] as? JsonArray ?: JsonArray(emptyList())
        if (peopleArr.size > MAX_PEOPLE) throw IllegalArgumentException("people count")
        return DaySummaryContent(
            title = title, overview = overview,
            points = points,
            people = peopleArr.map {
                val row = it as? JsonObject ?: throw IllegalArgumentException("person")
                row.has("name", "points")
                DaySummaryPerson(
                    row.text("name", MAX_NAME),
                    points(row["points"], "person points", MAX_PERSON_POINTS, MAX_POINT),
                )
            }.filter { it.points.isNotEmpty() },
            actions = value.actions("actions", MAX_ACTIONS, MAX_ACTION),
        )
    }

    private fun points(element: JsonElement?, name: String, maxRows: Int, maxChars: Int): List<DaySummaryPoint> {
        val rows = element as? JsonArray ?: throw IllegalArgumentException(name)
        if (rows.size > maxRows) throw IllegalArgumentException("$name count")
        return rows.map {
            val row = it as? JsonObject ?: throw IllegalArgumentException(name)
            // Point text is read from "text" when that key exists, else from "detail"; if both are
            // absent, reading "detail" throws.
            val key = if ("text" in row) "text" else "detail"
            DaySummaryPoint(
                text = row.text(key, maxChars),
                link = runCatching { link(row["link"]) }.getOrNull(),
                lead = runCatching { if (row["lead"] is JsonPrimitive) row.text("lead", MAX_LEAD) else null }.getOrNull(),
            )
        }
    }

    /**
     * One optional anchor. Null or non-object input and unknown kinds yield null, as does a run link with a DEMO
     * anchor or an unknown anchor; other malformed fields throw.
     */
    internal fun link(element: JsonElement?): DaySummaryLink? {
        if (element == null || element is JsonNull) return null
        val o = element as? JsonObject ?: return null
        // kind must be a string; a missing or non-string kind throws, while an unknown kind gives
        // null.
        return when (o.string("kind")) {
            "run" -> RunAnchor.of(o.string("anchor"))?.takeIf { it != RunAnchor.DEMO }?.let { anchor ->
                val ms = o.linkMs()
                DaySummaryLink.Run(
                    riderId = o.id("riderId"), sessionId = o.id("sessionId"), runId = o.id("runId"),
                    cameraId = o.optionalId("cameraId"), streamId = o.optionalId("streamId"),
                    ms = ms, anchor = anchor,
                    voiceoverId = if (anchor == RunAnchor.VOICEOVER) o.linkOptional("voiceoverId") else null,
                    atMs = o.linkAtMs(ms),
                    markId = if (anchor == RunAnchor.MARK) o.linkOptional("markId") else null,
                )
            }
            "demo" -> RunAnchor.of(o.string("anchor"))?.let { anchor ->
                val ms = o.linkMs()
                // Unlike a run link, a demo link keeps any anchor that RunAnchor.of maps, DEMO
                // included.
                DaySummaryLink.Demo(
                    demoId = o.id("demoId"), streamId = o.optionalId("streamId"),
                    ms = ms, anchor = anchor, atMs = o.linkAtMs(ms),
                    voiceoverId = if (anchor == RunAnchor.VOICEOVER) o.linkOptional("voiceoverId") else null,
                    markId = if (anchor == RunAnchor.MARK) o.linkOptional("markId") else null,
                )
            }
            "message" -> DaySummaryLink.Message(
                id = o.id("id"),
                sentAtMs = o["sentAtMs"].takeIf { it != null && it !is JsonNull }
                    ?.let { count(it, "sentAtMs") } ?: 0L,
            )
            else -> null
        }
    }

    /** The required non-negative `ms`. */
    private fun JsonObject.linkMs(): Long = count(this["ms"] ?: throw IllegalArgumentException("ms"), "ms")

    /**
     * atMs defaults to the link's ms: with ms 5000 and no atMs, atMs is 5000.
     */
    private fun JsonObject.linkAtMs(fallback: Long): Long =
        this["atMs"].takeIf { it != null && it !is JsonNull }?.let { count(it, "atMs") } ?: fallback

    /**
     * A non-string value gives null; a string goes through id, so an empty value, a NUL or more
     * than 512 chars throws.
     */
    private fun JsonObject.linkOptional(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { id(name) }

    private fun counts(element: JsonElement?): DaySummaryCounts? {
        if (element == null || element is JsonNull) return null
        val value = element as? JsonObject ?: throw IllegalArgumentException("counts")
        // Each counter is forgiving on its own: missing, null, negative or string values become 0,
        // and large values are capped, so 2,000,000,000 becomes 1,000,000,000.
        fun one(name: String): Int = runCatching {
            (value[name]?.takeIf { it !is JsonNull })?.let { count(it, name).coerceAtMost(1_000_000_000L).toInt() } ?: 0
        }.getOrDefault(0)
        return DaySummaryCounts(
            messages = one("messages"), voices = one("voices"),
            recordings = one("recordings"), audio = one("audio"),
            demos = one("demos"),
            voiceovers = one("voiceovers"), marks = one("marks"), notes = one("notes"),
        )
    }

    private fun JsonObject.actions(name: String, maxRows: Int, maxChars: Int): List<String> {
        // Absent or non-array actions give an empty list; each entry must be a non-empty,
        // well-formed string of at most 240 chars, or the whole summary fails.
        val rows = this[name] as? JsonArray ?: JsonArray(emptyList())
        if (rows.size > maxRows) throw IllegalArgumentException("$name count")
        return rows.map {
            val value = (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content
                ?: throw IllegalArgumentException("action")
            if (value.isEmpty() || value.length > maxChars || !value.wellFormed()) throw IllegalArgumentException("action")
            value
        }
    }

    /**
     * Null or absent gives null; anything else must be a well-formed string with the tag shape, so
     * "en" and "pt-BR" pass and "en_US" throws. It is not checked against CAPTION_LANGUAGES.
     */
    private fun language(element: JsonElement?): String? {
        if (element == null || element == JsonNull) return null
        if (element !is JsonPrimitive) throw IllegalArgumentException("lang")
        val value = element.takeIf { it.isString }?.content ?: throw IllegalArgumentException("lang")
        if (value.isEmpty() || !value.wellFormed() || !lang.matches(value)) throw IllegalArgumentException("lang")
        return value
    }

    /**
     * Must match token, which allows lowercase letters, digits and underscores, 1 to 64 chars, so
     * "Timeout" throws.
     */
    private fun reason(element: JsonElement?): String? {
        if (element == null || element == JsonNull) return null
        if (element !is JsonPrimitive) throw IllegalArgumentException("reason")
        val value = element.takeIf { it.isString }?.content ?: throw IllegalArgumentException("reason")
        if (!token.matches(value)) throw IllegalArgumentException("reason")
        return value
    }

    /**
     * Bounded required text: empty strings throw too, as does an overview of 1,601 chars.
     */
    private fun JsonObject.text(name: String, maxChars: Int): String {
        val value = string(name)
        if (value.isEmpty() || value.length > maxChars || !value.wellFormed()) throw IllegalArgumentException(name)
        return value
    }

    /**
     * Required id: non-empty, at most 512 chars, no NUL and well-formed.
     */
    private fun JsonObject.id(name: String): String {
        val value = string(name)
        if (value.isEmpty() || value.length > MAX_ID || value.indexOf('\u0000') >= 0 ||
            !value.wellFormed()
        ) throw IllegalArgumentException(name)
        return value
    }

    /**
     * Same rules as id, but an absent or null value gives null; unlike linkOptional, a non-string
     * value throws.
     */
    private fun JsonObject.optionalId(name: String): String? {
        val raw = this[name] ?: return null
        if (raw == JsonNull) return null
        if (raw !is JsonPrimitive) throw IllegalArgumentException(name)
        val value = raw.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
        if (value.isEmpty() || value.length > MAX_ID || value.indexOf('\u0000') >= 0 ||
            !value.wellFormed()
        ) throw IllegalArgumentException(name)
        return value
    }

    /**
     * Checks presence only; a key holding JSON null passes and leaves the type check to the later
     * readers.
     */
    private fun JsonObject.has(vararg names: String) {
        names.forEach { if (it !in this) throw IllegalArgumentException(it) }
    }

    /**
     * A group must be non-empty, at most 512 chars and free of NUL; otherwise the encoder throws
     * before any JSON is built.
     */
    private fun requireGroup(group: String) {
        require(group.isNotEmpty() && group.length <= MAX_GROUP && '\u0000' !in group) { "group" }
    }

    /** A usable time-zone name, or null when absent, empty, too long or malformed. */
    private fun zone(timeZone: String?): String? =
        timeZone?.takeIf { it.isNotEmpty() && it.length <= MAX_TIMEZONE && it.wellFormed() }

    /**
     * Walks UTF-16 units: a high surrogate must be followed by a low one and the pair is consumed
     * together; a low surrogate reached on its own, or a high surrogate at the end, fails.
     */
    private fun String.wellFormed(): Boolean {
        var i = 0
        while (i < length) {
            val c = this[i]
            when {
                Character.isHighSurrogate(c) -> if (i + 1 < length && Character.isLowSurrogate(this[i + 1])) i += 2 else return false
                Character.isLowSurrogate(c) -> return false
                else -> i++
            }
        }
        return true
    }

    private fun body(text: String): JsonObject {
        // The checks run cheapest first: byte size, replacement character and surrogates are
        // checked on the raw text before any parsing.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BODY_BYTES) { "response bytes" }
        // Any U+FFFD rejects the body, even one the server sent on purpose.
        require('\uFFFD' !in text) { "replacement character" }
        require(text.wellFormed()) { "utf16" }
        // Called on the raw text before parsing; any exception it throws propagates as is, outside
        // the json wrapping below.
        HttpReplayManifest.uniqueKeys(text)
        // Parse errors are rethrown as IllegalArgumentException("json"), so callers see one
        // exception type for malformed input.
        val element = try {
            Json.parseToJsonElement(text)
        } catch (failure: Exception) {
            throw IllegalArgumentException("json", failure)
        }
        // A top-level array or primitive is rejected.
        return element as? JsonObject ?: throw IllegalArgumentException("not an object")
    }

    private fun JsonObject.string(name: String): String =
        ((this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name))
            .also { require(it.wellFormed()) { name } }

    /**
     * Only a JSON boolean literal is accepted; the string "true" and the number 1 throw.
     */
    private fun JsonObject.bool(name: String): Boolean =
        ((this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull) ?: throw IllegalArgumentException(name)

    /** Absent or null yields null; anything else must be a strict count. */
    private fun optionalCount(value: JsonElement?, name: String): Long? =
        value?.takeIf { it !is JsonNull }?.let { count(it, name) }

    /**
     * A non-negative JSON integer: strings such as "5", fractions such as 1.5, negatives and
     * values beyond Long throw.
     */
    private fun count(value: JsonElement, name: String): Long =
        ((value as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull)?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException(name)
}
