// Part of the replacement backend (stubs/server): day summaries, assistants, support, speech and captions, answered plainly.
package video.pose.stubs.server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * What only a hosted service would do, answered plainly from the request and the state kept here:
 * day summaries (who said what on the channel that day, counts, first and last times) with their
 * versions and share links, the summary assistant and support chats (server-sent events), support
 * escalation (delivered to the log), dictation, transcripts, translations, captions and video docs.
 * No speech is recognised and nothing is translated: the answers state what the audio or text is.
 */
internal class Summaries(private val b: PoseBackend) {
    private class Said(val name: String, val at: Long, val kind: String, val text: String?, val link: JsonObject? = null)
    class Day(val group: Group, val start: Long, val end: Long, val date: LocalDate, val zone: ZoneId)
    private class Turn(val id: String, val role: String, val text: String, val cards: List<String> = emptyList()) {
        val at = now()
        var stopped = false
    }

    private val zones = mutableMapOf<String, Pair<ZoneId, Boolean>>()
    private val versions = mutableMapOf<String, MutableList<JsonObject>>()
    private val shares = mutableMapOf<String, String>()
    private val chats = mutableMapOf<String, MutableList<Turn>>()
    private val drafts = mutableMapOf<String, Pair<String, String>>()
    /** Streams whose captions were asked for (owner to stream): a stream has none until then. */
    private val captioned = mutableSetOf<Pair<String, String>>()
    /** The languages each stream's document is made in (owner to stream): its source, then each one generate asked for. */
    private val docLangs = mutableMapOf<Pair<String, String>, MutableSet<String>>()
    private val known = mutableMapOf<String, Day>()
    private val actions = Actions(b, this)

    private fun zone(g: Group) = zones[g.id]?.first ?: runCatching { ZoneId.of(b.chat.profile(g.owner).tz ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))

    private fun Call.day(g: Group, o: JsonObject = body): Day {
        val zone = o.so("timeZone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: zone(g)
        val date = o.so("day")?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw Fail(400, "invalid_day") }
            ?: Instant.ofEpochMilli(o.l("dayStartMs")).atZone(zone).toLocalDate()
        return Day(g, date.atStartOfDay(zone).toInstant().toEpochMilli(), date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), date, zone)
    }

    private fun window(d: Day) = obj("dayStartMs" to d.start, "dayEndMs" to d.end, "day" to d.date.toString(), "tz" to d.zone.id)

    fun name(g: Group, device: String) = g.members[device]?.label ?: b.accounts.device(device)?.account?.name ?: "Member ${device.takeLast(4)}"

    /** The messages of the day, oldest first, with their author's name, kind and text, each linking to its run card's run or else to itself. */
    private fun said(d: Day): List<Said> = d.group.messages.values.filter { it.deletedAt == null && it.sentAt in d.start until d.end }
        .sortedBy { it.sentAt }.map { m ->
            val env = runCatching { Json.parseToJsonElement(m.envelope) as JsonObject }.getOrNull()
            Said(name(d.group, m.sender), m.sentAt, env?.so("kind") ?: m.kind ?: "text", env?.so("text")?.takeIf { it.isNotBlank() },
                runLink(env?.oo("run"), m.sender) ?: obj("kind" to "message", "id" to m.id, "sentAtMs" to m.sentAt))
        }

    /** A run card's link to its run: the rider the run is kept under here, else the sender. */
    private fun runLink(run: JsonObject?, sender: String): JsonObject? = run?.let {
        obj("kind" to "run", "riderId" to (b.runs.find(it.s("sessionId"), it.s("runId"))?.rider ?: sender), "sessionId" to it.s("sessionId"),
            "runId" to it.s("runId"), "cameraId" to it.so("cameraId"), "anchor" to "run", "ms" to 0)
    }

    /** The public videos the day's members published that day, as points linking to them. */
    private fun published(d: Day) = b.shelf.demoEntries().filter { it.l("at") in d.start until d.end && it.s("by") in d.group.members }
        .map { obj("text" to clip("${time(it.l("at"), d.zone)} ${name(d.group, it.s("by"))} published ${it.s("title")}", 400),
            "link" to obj("kind" to "demo", "demoId" to it.s("id"), "anchor" to "demo", "ms" to 0)) }

    private fun time(at: Long, zone: ZoneId) = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(at).atZone(zone))
    private fun clip(s: String, n: Int) = if (s.length <= n) s else s.take(n - 1) + "…"

    private fun counts(d: Day, said: List<Said>): JsonObject {
        val (voiceovers, marks) = b.notes.counts(d.group.id, d.start, d.end)
        return obj("messages" to said.size, "voices" to said.count { it.kind == "voice" },
            "recordings" to b.runs.all.count { it.channel == d.group.id && (it.createdAt ?: 0) in d.start until d.end },
            "voiceovers" to voiceovers, "marks" to marks)
    }

    private fun content(said: List<Said>) = when (said.size) { 0 -> "none"; in 1..2 -> "little"; else -> "enough" }

    /** The day's summary: counts by person, first and last times, and what each said. */
    private fun compose(d: Day, said: List<Said>): JsonObject {
        val people = said.groupBy { it.name }
        val title = "${d.date}: ${said.size} message${if (said.size == 1) "" else "s"} from ${people.size} ${if (people.size == 1) "person" else "people"}"
        val overview = "First message at ${time(said.first().at, d.zone)}, last at ${time(said.last().at, d.zone)} (${d.zone.id}). " +
            people.entries.sortedByDescending { it.value.size }.joinToString("; ") { (n, l) -> "$n: ${l.size}" } + "."
        fun point(s: Said) = obj("text" to clip("${time(s.at, d.zone)} ${s.name}: ${s.text ?: "(${s.kind})"}", 400), "link" to s.link)
        return obj(
            "title" to clip(title, 160), "overview" to clip(overview, 1600), "points" to (published(d) + said.map(::point)).take(10),
            "people" to people.entries.take(8).map { (n, l) -> obj("name" to clip(n, 80), "points" to l.take(3).map(::point)) },
            "actions" to emptyList<String>(),
        )
    }

    private fun key(d: Day) = "${d.group.id}|${d.start}"

    private fun row(v: JsonObject) = obj(
        "lang" to v.so("lang"), "status" to "ready", "sourceLang" to v.so("lang"), "summary" to v.o("summary"), "counts" to v.o("counts"),
        "updatedAt" to v.l("at"), "version" to v.l("version"), "edited" to (v.s("origin") == "restore"),
        "editedBy" to (if (v.s("origin") == "restore") v.s("by") else null), "editedAt" to (if (v.s("origin") == "restore") v.l("at") else null),
    )

    private fun Call.answer(d: Day): JsonObject {
        val said = said(d)
        // With auto on, a day that has ended and has enough to say is summarized when first asked for.
        if (zones[d.group.id]?.second == true && d.end <= now() && versions[key(d)] == null && content(said) == "enough") {
            keep(d, compose(d, said), counts(d, said), "auto", "Auto", body.so("lang"))
        }
        val held = versions[key(d)].orEmpty()
        val stale = held.lastOrNull()?.let { it.o("counts").l("messages") != said.size.toLong() } ?: false
        return obj("v" to DAY, "enabled" to true, "stale" to stale, "pendingVoice" to 0, "content" to content(said),
            "summaries" to listOfNotNull(held.lastOrNull()?.let(::row)), "homeZone" to zone(d.group).id) + window(d)
    }

    private fun Call.store(d: Day, summary: JsonObject, counts: JsonObject, origin: String) =
        keep(d, summary, counts, origin, name(d.group, device.id), body.so("lang"))

    /** Stores a new version of [d]'s summary. */
    fun keep(d: Day, summary: JsonObject, counts: JsonObject, origin: String, by: String, lang: String?): JsonObject {
        val list = versions.getOrPut(key(d)) { mutableListOf() }
        known[key(d)] = d
        val version = maxOf(now(), (list.lastOrNull()?.l("version") ?: 0L) + 1)
        return obj("version" to version, "origin" to origin, "by" to by, "at" to now(), "lang" to lang,
            "summary" to summary, "counts" to counts).also { list += it }
    }

    fun versions(g: Group, d: Day): List<JsonObject> = versions[key(d)].orEmpty()
    fun current(g: Group, d: Day) = versions(g, d).lastOrNull()

    /** Every summarized day of [g] with its current version. */
    fun days(g: Group) = versions.filterKeys { it.startsWith("${g.id}|") }.mapNotNull { (k, l) -> known[k]?.let { d -> l.lastOrNull()?.let { d to it } } }

    /** The next automatic run: the end of today in the channel's home zone, while auto is on. */
    private fun nextAuto(g: Group) = zones[g.id]?.takeIf { it.second }?.let { (zone) -> LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() }

    private fun Call.group() = with(b.chat) { group(body.s("group")) }

    /** A server-sent-event stream of the given events. */
    private fun events(vararg events: Pair<String, JsonObject>) =
        Reply(200, events.joinToString("") { (name, data) -> "event: $name\ndata: $data\n\n" }.encodeToByteArray(), "text/event-stream")

    /** The assistant's answer about the day: the messages that mention the question's words, or what the day holds. */
    private fun assistant(d: Day, question: String): Pair<String, Int> {
        val said = said(d)
        val words = question.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }.distinct()
        val hits = said.filter { s -> s.text != null && words.any { it in s.text.lowercase() } }
        val lines = hits.take(5).joinToString("") { "\n- ${it.name} (${time(it.at, d.zone)}): ${clip(it.text!!, 200)}" }
        return when {
            said.isEmpty() -> "No messages on ${d.date}."
            hits.isNotEmpty() -> "On ${d.date}, ${hits.size} of ${said.size} messages mention ${words.joinToString(", ")}:$lines"
            else -> "On ${d.date} no message mentions ${words.joinToString(", ").ifEmpty { "that" }}. The day has ${said.size} messages from " +
                said.map { it.name }.distinct().joinToString(", ") + "."
        } to hits.size
    }

    private fun turnJson(t: Turn) = actions.cards(t.cards).let { cards ->
        obj("id" to t.id, "role" to t.role, "at" to t.at, "text" to t.text, "state" to if (t.stopped) "stopped" else "completed",
            "stopped" to t.stopped, "actions" to cards, "card" to (cards.firstOrNull() ?: Omit))
    }

    private fun page(list: List<Turn>, before: String?, limit: Int): Pair<List<Turn>, String?> {
        val upTo = before?.let { id -> list.indexOfFirst { it.id == id }.takeIf { it >= 0 } } ?: list.size
        val from = (upTo - limit.coerceIn(1, 50)).coerceAtLeast(0)
        return list.subList(from, upTo) to list.getOrNull(from)?.id?.takeIf { from > 0 }
    }

    /** A text marked with the language it was asked in: no translation is made here. */
    private fun mark(text: String, lang: String) = "[$lang] $text"

    /** Facts about a run's or demo's streams: owner, stream, size and length of the verified media. */
    private fun Call.streams(video: JsonObject): List<Triple<String, String, Pair<Long, Long>?>> = when (video.s("kind")) {
        "run" -> {
            val r = with(b.runs) { run(video.s("sessionId"), video.s("runId"), video.s("riderId")) } ?: throw Fail(404, "unknown_video")
            val cams = video.so("cameraId")?.let(::listOf) ?: r.cameras.toList()
            cams.flatMap { c -> b.runs.streamsOf(r, c).map { s -> Triple(c, s, facts(c, s)) } }.take(8)
        }
        "demo" -> {
            val m = b.shelf.demoStream(video.s("demoId")) ?: throw Fail(404, "unknown_video")
            listOf(Triple(m.first, m.second, facts(m.first, m.second)))
        }
        else -> emptyList()
    }

    private fun facts(owner: String, stream: String): Pair<Long, Long>? {
        val held = b.originals.verified(owner, stream).map { it.first }.takeIf { it.isNotEmpty() } ?: return null
        val ms = held.filter { it.s("kind") != "INIT" && it.so("trackKind") != "AUDIO" }
            .sumOf { it.v("durationTicks").toLong() * 1000 / it.v("timescale").toLong().coerceAtLeast(1) }
        return held.sumOf { it.v("sizeBytes").toLong() } to ms
    }

    /** A stream's verified video parts as a transcript: where each starts on the stream (ms) and what it holds. */
    private fun parts(owner: String, stream: String) = b.originals.verified(owner, stream).map { it.first }
        .filter { it.s("kind") != "INIT" && it.so("trackKind") != "AUDIO" }
        .map { p ->
            val scale = p.v("timescale").toLong().coerceAtLeast(1)
            val start = runCatching { p.v("decodeStartTicks").toLong() }.getOrDefault(0L) * 1000 / scale
            start to "Part ${runCatching { p.v("partSequence") }.getOrDefault("?")}: ${"%.2f".format(p.v("durationTicks").toLong() / scale.toDouble())} s, ${p.v("sizeBytes")} bytes."
        }.sortedBy { it.first }

    private fun said(owner: String, f: Pair<Long, Long>) = "Recording from ${owner.takeLast(6)}: ${"%.1f".format(f.second / 1000.0)} s, ${f.first} bytes of verified media."

    /** A transcript item: no speech is recognised, the text states the audio's size and length. */
    private fun Call.transcript(source: JsonObject): JsonObject {
        val facts: String? = when (source.s("kind")) {
            "chat" -> {
                val g = with(b.chat) { group(source.s("group")) }
                b.chatLog.voiceFacts(g, source.s("messageId"))?.let { (bytes, chunks, aus, ms) ->
                    "Voice message: ${ms?.let { "%.1f s, ".format(it / 1000.0) } ?: ""}$bytes bytes in $chunks chunks ($aus audio units)."
                }
            }
            "voiceover", "annotation" -> b.notes.audioOf(source.s("kind"), source)?.let { (bytes, ms) ->
                "Recorded audio: ${"%.1f".format(ms / 1000.0)} s, $bytes bytes."
            }
            else -> throw Fail(400, "invalid_source")
        }
        return obj("source" to source, "status" to if (facts == null) "unavailable" else "ready", "text" to facts, "version" to 1, "updatedAtMs" to now())
    }

    init {
        b.on("POST", "/summary/query") { answer(day(group())) }
        b.on("POST", "/summary/generate") {
            val d = day(group())
            val current = versions[key(d)]?.lastOrNull()?.l("version")
            body.lo("baseVersion")?.let { if (it != (current ?: 0L)) throw Fail(409, "summary_version_changed", obj("currentVersion" to current)) }
            val said = said(d)
            if (said.isEmpty()) throw Fail(409, "too_little")
            store(d, compose(d, said), counts(d, said), if (current == null) "auto" else "manual")
            answer(d)
        }
        b.on("POST", "/summary/list") {
            val g = group()
            val before = body.lo("before") ?: Long.MAX_VALUE
            val all = versions.filterKeys { it.startsWith("${g.id}|") }.mapNotNull { (k, l) -> l.lastOrNull()?.let { k.substringAfter('|').toLong() to it } }
                .filter { it.first < before }.sortedByDescending { it.first }
            val page = all.take(body.l("limit").toInt().coerceIn(1, 30))
            val zone = zone(g)
            obj("v" to DAY, "enabled" to true, "homeZone" to zone.id, "next" to (if (all.size > page.size) page.last().first else null),
                "items" to page.map { (start, v) ->
                    val date = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
                    window(Day(g, start, date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), date, zone)) + mapOf(
                        "title" to v.o("summary").getValue("title"), "overview" to v.o("summary").getValue("overview"),
                        "updatedAt" to el(v.l("at")), "counts" to v.o("counts"), "origin" to el(v.s("origin")), "lang" to el(v.so("lang")))
                })
        }
        for (path in listOf("days", "settings")) b.on("POST", "/summary/$path") {
            val g = group()
            if (path == "settings") zones[g.id] = (runCatching { ZoneId.of(body.s("timeZone")) }.getOrNull() ?: throw Fail(400, "invalid_zone")) to body.b("auto")
            val days = (body["days"] as? JsonArray).orEmpty().take(31).mapNotNull { it.str }.map { day(g, obj("day" to it, "timeZone" to body.so("timeZone"))) }
            obj("v" to DAY, "enabled" to true, "auto" to (zones[g.id]?.second ?: false), "owner" to (g.owner == device.id),
                "homeZone" to zone(g).id, "today" to LocalDate.now(zone(g)).toString(), "nextAutoAt" to (nextAuto(g) ?: Omit),
                "days" to days.map { d -> window(d) + mapOf("content" to el(content(said(d))), "made" to el(versions[key(d)] != null)) })
        }
        b.on("POST", "/summary/delete") {
            val g = group()
            obj("deleted" to (versions.remove("${g.id}|${body.l("dayStartMs")}") != null))
        }
        b.on("POST", "/summary/share") {
            val k = "${group().id}|${body.l("dayStartMs")}"
            if (versions[k] == null) throw Fail(409, "no_summary")
            val created = k !in shares
            val token = shares.getOrPut(k) { hex(16) }
            obj("v" to DAY, "token" to token, "url" to "https://pose.video/s/$token", "created" to created)
        }
        b.on("POST", "/summary/share/status") {
            val token = shares["${group().id}|${body.l("dayStartMs")}"]
            obj("v" to DAY, "shared" to (token != null), "token" to (token ?: Omit), "url" to (token?.let { "https://pose.video/s/$it" } ?: Omit))
        }
        b.on("POST", "/summary/share/stop") { obj("v" to DAY, "stopped" to (shares.remove("${group().id}|${body.l("dayStartMs")}") != null)) }
        b.on("POST", "/summary/versions") {
            val list = versions["${group().id}|${body.l("dayStartMs")}"] ?: throw Fail(404, "unknown_summary_day")
            val before = body.lo("before") ?: Long.MAX_VALUE
            val older = list.filter { it.l("version") < before }.reversed()
            val page = older.take(20)
            obj("current" to list.last().l("version"), "next" to (if (older.size > page.size) page.last().l("version").toString() else null),
                "versions" to page.map { obj("version" to it.l("version"), "origin" to it.s("origin"), "by" to it.s("by"), "at" to it.l("at")) })
        }
        b.on("POST", "/summary/versions/restore") {
            val g = group()
            val list = versions["${g.id}|${body.l("dayStartMs")}"] ?: throw Fail(404, "unknown_summary_day")
            if (body.l("baseVersion") != list.last().l("version")) {
                throw Fail(409, "summary_version_changed", obj("currentVersion" to list.last().l("version"), "editedBy" to list.last().s("by")))
            }
            val old = list.firstOrNull { it.l("version") == body.l("version") } ?: throw Fail(404, "unknown_version")
            val d = day(g)
            val v = store(d, old.o("summary"), old.o("counts"), "restore")
            obj("version" to v.l("version"), "updatedAt" to v.l("at"))
        }
        b.on("POST", "/summary/chat/query") {
            val (turns, next) = page(chats["${device.account.id}|${group().id}"].orEmpty(), body.so("before") ?: body.lo("before")?.toString(), body.lo("limit")?.toInt() ?: 50)
            val g = group()
            obj("enabled" to true, "turns" to turns.map(::turnJson), "next" to next, "aliases" to actions.aliases(g))
        }
        b.on("POST", "/summary/chat/send") {
            val g = group()
            val text = body.s("text").takeIf { it.isNotBlank() && it.length <= 2000 } ?: throw Fail(400, "invalid_text")
            val d = day(g)
            val id = "a_" + hex(8)
            val offer = with(actions) { offer("summary", g, d, text, id) }
            val (answer, found) = offer?.let { it.text to listOfNotNull(it.card).size } ?: assistant(d, text)
            val list = chats.getOrPut("${device.account.id}|${g.id}") { mutableListOf() }
            val user = Turn("u_" + hex(8), "user", text).also { list += it }
            list += Turn(id, "assistant", answer, listOfNotNull(offer?.card))
            events(*listOfNotNull("turn" to obj("userTurnId" to user.id, "assistantTurnId" to id), "stage" to obj("k" to "reading", "found" to found),
                "delta" to obj("text" to answer), offer?.event, "done" to obj("assistantTurnId" to id)).toTypedArray())
        }
        b.on("POST", "/summary/chat/clear") { chats.remove("${device.account.id}|${group().id}"); obj() }
        b.on("POST", "/support/query") {
            val (turns, next) = page(chats[device.id].orEmpty(), body.so("before"), body.lo("limit")?.toInt() ?: 50)
            val a = device.account
            obj("enabled" to true, "signedIn" to a.loggedIn, "hasEmail" to (a.email != null), "turns" to turns.map(::turnJson), "next" to next)
        }
        b.on("POST", "/support/send") {
            val text = body.s("text").takeIf { it.isNotBlank() && it.length <= 2000 } ?: throw Fail(400, "invalid_text")
            val client = body.oo("client")
            val list = chats.getOrPut(device.id) { mutableListOf() }
            val asked = list.count { it.role == "user" } + 1
            val id = "a_" + hex(8)
            val offer = with(actions) { offer("support", null, null, text, id) }
            val answer = offer?.text ?: ("Kept as message $asked of this conversation (${text.trim().split(Regex("\\s+")).size} words, " +
                "${client?.so("platform") ?: "app"} ${client?.so("version") ?: ""}".trimEnd() + "). " +
                "No assistant answers here; use Escalate to send the conversation to a person.")
            val user = Turn("u_" + hex(8), "user", text).also { list += it }
            list += Turn(id, "assistant", answer, listOfNotNull(offer?.card))
            events(*listOfNotNull("turn" to obj("turn" to id, "userTurn" to user.id), "delta" to obj("text" to answer), offer?.event,
                "done" to obj("turn" to id)).toTypedArray())
        }
        b.on("POST", "/support/stop") { chats[device.id]?.firstOrNull { it.id == body.s("turn") }?.stopped = true; obj() }
        b.on("POST", "/support/clear") { chats.remove(device.id); obj() }
        b.on("POST", "/support/escalate/draft") {
            val a = device.account
            val from = body.so("email") ?: a.email ?: throw Fail(400, "email_required")
            val preview = "From: $from\n" + chats[device.id].orEmpty().joinToString("\n") { "${it.role}: ${it.text}" } +
                (if (body.bo("attachLogs") == true) "\n\nLogs: ${body.so("logs")?.length ?: 0} characters attached" else "")
            val id = "d_" + hex(8)
            drafts[id] = preview to (body.so("logs") ?: "")
            obj("draftId" to id, "preview" to preview, "sha" to sha256(preview.encodeToByteArray()))
        }
        b.on("POST", "/support/escalate/send") {
            val (preview, logs) = drafts[body.s("draftId")] ?: throw Fail(404, "unknown_draft")
            if (sha256(preview.encodeToByteArray()) != body.s("sha")) throw Fail(409, "draft_changed")
            drafts.remove(body.s("draftId"))
            println("[pose-backend] support escalation:\n$preview\n(${logs.length} characters of logs)")
            obj("state" to "accepted")
        }
        b.on("POST", "/speech/dictate") {
            device
            if (bytes.size < 28 || bytes.decodeToString(0, 4) != "OggS") throw Fail(400, "invalid_audio")
            val last = String(bytes, Charsets.ISO_8859_1).lastIndexOf("OggS")
            val granule = (0 until 8).fold(0L) { acc, i -> acc or ((bytes[last + 6 + i].toLong() and 0xff) shl (8 * i)) }
            obj("v" to "speech-dictate-v1", "text" to "Dictated audio: ${"%.1f".format(granule / 48_000.0)} s, ${bytes.size} bytes.")
        }
        b.on("POST", "/speech/transcripts/query") {
            if (body.s("v") != SPEECH) throw Fail(400, "invalid_version")
            obj("v" to SPEECH, "items" to body.a("sources").take(20).map { transcript(it as JsonObject) })
        }
        for (op in listOf("retry", "again")) b.on("POST", "/speech/transcripts/$op") {
            body.oo("principal")?.let { if (it != device.principal) throw Fail(403, "principal_changed") }
            obj("v" to SPEECH, "item" to transcript(body.o("source")))
        }
        b.on("POST", "/talk/translations/query") {
            val g = group()
            val lang = body.s("lang")
            obj("v" to "talk-translations-v1", "items" to body.a("ids").take(50).mapNotNull { it.str }.map { id ->
                val text = g.messages[id]?.let { runCatching { (Json.parseToJsonElement(it.envelope) as JsonObject).so("text") }.getOrNull() }
                obj("id" to id, "status" to if (text.isNullOrBlank()) "failed" else "ready", "text" to text?.let { mark(it, lang) })
            })
        }
        b.on("POST", "/speech/translations/query") {
            device
            val sources = (body["sources"] as? JsonArray)?.map { it as JsonObject } ?: listOf(body)
            obj("v" to "voiceover-translations-v1", "items" to sources.map { s ->
                val caption = b.notes.caption(s)?.takeIf { it.isNotBlank() }
                obj("source" to (s - "v" - "lang"), "status" to if (caption == null) "failed" else "ready", "text" to caption?.let { mark(it, body.s("lang")) })
            })
        }
        for (op in listOf("query", "generate", "translate")) b.on("POST", "/captions/$op") {
            val lang = body.so("lang")
            obj("v" to "video-captions-v1", "transcription" to true, "translation" to (lang != null),
                "captions" to streams(body.o("video")).map { (owner, stream, held) ->
                    if (op == "generate" && held != null) captioned += owner to stream
                    val f = held?.takeIf { owner to stream in captioned }
                    if (held != null && f == null) return@map obj("owner" to owner, "streamId" to stream, "status" to "none", "reason" to null,
                        "lang" to null, "cues" to null, "translation" to lang?.let { l -> obj("lang" to l, "status" to "none", "cues" to null) })
                    val cues = f?.let { listOf(listOf(0L, it.second, said(owner, it))) }
                    obj("owner" to owner, "streamId" to stream, "status" to if (f == null) "pending" else "ready", "reason" to null,
                        "lang" to null, "cues" to cues,
                        "translation" to lang?.let { l -> obj("lang" to l, "status" to if (f == null) "pending" else "ready",
                            "cues" to f?.let { listOf(listOf(0L, it.second, mark(said(owner, it), l))) }) })
                })
        }
        for (op in listOf("query", "generate")) b.on("POST", "/docs/$op") {
            val video = body.o("video")
            val lang = body.so("lang") ?: DOC_SOURCE
            obj("v" to "video-docs-v1", "enabled" to true, "docs" to streams(video).map { (owner, stream, f) ->
                // The source is English, the language said() writes in; another version is made when generate asks for it.
                val made = docLangs.getOrPut(owner to stream) { mutableSetOf(DOC_SOURCE) }
                if (op == "generate" && f != null) made += lang
                val doc = f?.takeIf { lang in made }?.let {
                    fun text(t: String) = if (lang == DOC_SOURCE) t else mark(t, lang)
                    obj("title" to text("Stream $stream"), "summary" to text(said(owner, it)), "points" to listOf(obj("ms" to 0, "text" to text(said(owner, it)))),
                        "transcript" to parts(owner, stream).map { (ms, part) -> obj("ms" to ms, "text" to text(part)) })
                }
                obj("owner" to owner, "streamId" to stream, "status" to if (f == null) "pending" else if (doc == null) "none" else "ready", "lang" to lang,
                    "doc" to doc, "updatedAt" to now(),
                    "langs" to if (f == null) emptyList<JsonObject>() else made.map { obj("lang" to it, "source" to (it == DOC_SOURCE), "status" to "ready") })
            })
        }
    }

    companion object {
        const val DAY = "day-summary-v1"
        const val SPEECH = "speech-transcripts-v1"
        /** The language of the documents' own text (said(), parts()). */
        const val DOC_SOURCE = "en"
    }
}
