// Part of the replacement backend (stubs/server): channel calls, their grants, recordings, captions, links and history.
package video.pose.stubs.server

import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonObject

/** Channel calls: ringing, joining, RTC grants, media and screen state, recording spans, captions, links, history and notify preferences. */
internal class Calls(private val b: PoseBackend) {
    private class Part(val id: String, val account: String, var name: String, val uid: Int) {
        var state = "invited"
        var generation = 0
        val media = mutableMapOf("mic" to "off", "cam" to "off", "screen" to "off")
        var ringId = "ring_" + hex(8)
        var delivery: String? = null
        var blocked: String? = null
        var joinedAt: Long? = null
        var leftAt: Long? = null
        var captions: String? = null
        /** Until when a joining participant's place is held; one that hasn't connected by then has left. */
        var reservedUntil = 0L
    }

    private class Span(val id: String, val call: String) {
        val startedAt = now()
        /** The run the recording becomes (the call's session), named to the app with its span. */
        val run = "run_" + hex(8)
        var endedAt: Long? = null
        /** How far the span's replay render has come, in percent, while one runs; null otherwise. */
        var rendering: Int? = null
    }

    private class CallRec(val id: String, val group: Group, val mode: String, val createdBy: String) {
        val createdAt = now()
        var state = "ringing"
        var revision = 1L
        var firstMediaAt: Long? = null
        var endedAt: Long? = null
        var endReason: String? = null
        val parts = linkedMapOf<String, Part>()
        var rec = obj("desiredEnabled" to false, "state" to "off", "revision" to 0)
        var screen: JsonObject? = null
        var screenRevision = 0L
        var captions = "off"
        val spans = mutableListOf<Span>()
        val toggles = mutableListOf<JsonObject>()
        val transcript = mutableListOf<JsonObject>()
        var deletedAt: Long? = null
        var deletedBy: String? = null
    }

    private val calls = linkedMapOf<String, CallRec>()
    private val answered = mutableMapOf<String, JsonObject>()
    private val prefs = mutableMapOf<String, JsonObject>()
    private val links = mutableMapOf<String, JsonObject>()
    private val appId = hex(16)

    private fun fail(status: Int, code: String, c: CallRec? = null, retryable: Boolean = false): Nothing =
        throw Fail(status, code, body = obj("error" to obj("code" to code, "retryable" to retryable), "snapshot" to (c?.let(::snap) ?: Omit), "serverTime" to now()))

    private fun snap(c: CallRec) = obj(
        "callId" to c.id, "group" to c.group.id, "generation" to c.group.generation, "provider" to "agora", "state" to c.state,
        "revision" to c.revision, "initialMode" to c.mode, "createdAt" to c.createdAt, "createdBy" to c.createdBy,
        "firstMediaAt" to c.firstMediaAt, "ringExpiresAt" to c.createdAt + RING_MS, "endedAt" to c.endedAt, "endReason" to c.endReason,
        "participants" to c.parts.values.map {
            obj("participantId" to it.id, "accountId" to it.account, "displayName" to it.name, "state" to it.state,
                "connectionGeneration" to it.generation, "mic" to it.media["mic"], "cam" to it.media["cam"], "screen" to it.media["screen"],
                "blockedReason" to it.blocked, "ringDelivery" to it.delivery, "rtcUid" to it.uid, "joinedAt" to it.joinedAt,
                "leftAt" to it.leftAt, "captionsLang" to it.captions)
        },
        "recording" to c.rec, "captions" to obj("status" to c.captions, "transcript" to obj("epoch" to 1, "seq" to c.transcript.size)),
        "limits" to mapOf("CALL_VIDEO" to 1, "CALL_SCREEN" to 1, "CALL_CAPTIONS" to 1, "CALL_CAPTIONS_ACCURATE" to 1), "screen" to c.screen,
        "screenRevision" to c.screenRevision, "serverTime" to now(),
    )

    private fun name(d: Device) = d.account.name ?: d.account.username ?: b.chat.profile(d.id).phone ?: "Guest"

    /** Lets the reservations of participants that never connected lapse (which may end the call). */
    private fun lapse(c: CallRec): CallRec {
        val gone = c.parts.values.filter { it.state == "joining" && it.reservedUntil < now() }
        gone.forEach { it.state = "left"; it.leftAt = now() }
        if (gone.isNotEmpty()) changed(c)
        return c
    }

    private fun live(g: Group) = calls.values.firstOrNull { it.group === g && it.state != "ended" && lapse(it).state != "ended" }

    private fun Call.call(): CallRec {
        val c = calls[p("id")]?.let(::lapse) ?: fail(404, "unknown_call")
        if (device.id !in c.group.members) fail(403, "not_member", c)
        return c
    }

    private fun Call.me(c: CallRec): Part = c.parts[device.account.id] ?: fail(403, "not_participant", c)

    private fun Call.current(c: CallRec): Part = me(c).also { if (it.generation != body.l("connectionGeneration").toInt()) fail(409, "stale_connection", c) }

    private fun changed(c: CallRec) {
        c.revision++
        // A mark in the channel's feed, which its members' feeds answer as the page's calls flag.
        c.group.add("calls", obj())
        if (c.state != "ended" && c.parts.values.none { it.state in LIVE } && c.parts.values.any { it.state == "left" }) {
            c.state = "ended"; c.endedAt = now(); c.endReason = "empty"
            c.spans.lastOrNull()?.let { if (it.endedAt == null) it.endedAt = now() }
            c.parts.values.filter { it.state in setOf("invited", "ringing") }.forEach { it.state = "missed" }
        }
    }

    private fun Call.enter(c: CallRec, replace: Boolean): JsonObject {
        if (c.state == "ended") fail(410, "call_ended", c)
        val d = device
        val p = c.parts.getOrPut(d.account.id) { Part("p_" + hex(6), d.account.id, name(d), c.parts.size + 1) }
        if (p.state !in LIVE || replace) p.generation++
        p.state = "joining"
        p.reservedUntil = now() + 60_000
        changed(c)
        return obj("call" to snap(c), "participantId" to p.id, "created" to false, "reservationExpiresAt" to p.reservedUntil, "ringSuppressed" to false)
    }

    private fun Call.start(g: Group, mode: String): JsonObject {
        if (g.archivedAt != null) fail(409, "channel_archived")
        live(g)?.let { return enter(it, false) }
        val c = CallRec("call_" + hex(8), g, mode, device.account.id)
        calls[c.id] = c
        for (m in g.members.keys) b.accounts.device(m)?.let { d ->
            c.parts.getOrPut(d.account.id) { Part("p_" + hex(6), d.account.id, name(d), c.parts.size + 1) }
        }
        return JsonObject(enter(c, false) + ("created" to el(true)))
    }

    private fun Call.once(block: () -> JsonObject): JsonObject = answered.getOrPut("${device.id}/${body.s("requestId")}", block)

    /**
     * The appId and rtcToken here are random hex strings rather than credentials issued through
     * Agora for this channel and uid, so only the grant's shape matches: Agora's RTC service would
     * not accept them for a real connection.
     */
    private fun grant(c: CallRec, p: Part, screen: Boolean) = obj(
        "provider" to "agora", "appId" to appId, "channel" to c.id, "uid" to (if (screen) p.uid + 10_000 else p.uid),
        "rtcToken" to "rtc_" + hex(16), "expiresAt" to now() + 3_600_000, "connectionGeneration" to p.generation,
    )

    private fun link(g: Group) = links.getOrPut(g.id) { obj("enabled" to false, "version" to 0, "token" to hex(12)) }

    private fun byLink(token: String) = links.entries.firstOrNull { it.value.s("token") == token && it.value.b("enabled") }?.key?.let(b.chat.groups::get)

    /** Deletes, restores or purges a call entry of [g]; false when there is none. */
    fun entry(g: Group, id: String, op: String, by: String): Boolean {
        val c = calls[id]?.takeIf { it.group === g && it.state == "ended" } ?: return false
        when (op) {
            "delete" -> { c.deletedAt = now(); c.deletedBy = by }
            "restore" -> c.deletedAt = null
            else -> calls.remove(id)
        }
        return true
    }

    fun bin(g: Group) = calls.values.filter { it.group === g && it.deletedAt != null }.map { c ->
        obj("type" to "call", "id" to c.id, "initialMode" to c.mode, "createdAt" to c.createdAt, "endedAt" to c.endedAt,
            "createdBy" to c.createdBy, "participants" to c.parts.values.map { obj("displayName" to it.name, "joined" to (it.joinedAt != null)) },
            "spans" to c.spans.size, "deletedAt" to c.deletedAt, "expiresAt" to c.deletedAt!! + 30 * Chat.DAY, "deletedBy" to c.deletedBy)
    }

    private fun Call.group(): Group {
        val g = b.chat.groups[body.so("group") ?: q("group")]?.takeIf { !it.deleted } ?: fail(404, "unknown_channel")
        if (device.id !in g.members) fail(403, "not_member")
        val generation = body.lo("generation") ?: q["generation"]?.toLongOrNull()
        if (generation != null && generation != g.generation) fail(409, "generation_retired")
        return g
    }

    private fun Call.notify() = prefs[device.account.id] ?: obj("revision" to 0, "global" to obj("mode" to "ring", "dnd" to null), "channels" to obj())
    // The ring's mode: the channel's override, else the global mode; quiet hours ("HH:mm" in tz, on ISO days) make a ring silent.
    private fun Call.effectiveMode(c: CallRec): String {
        val prefs = notify()
        val global = prefs.o("global")
        val mode = prefs.o("channels").oo(c.group.id)?.so("mode") ?: global.s("mode")
        val dnd = global.oo("dnd") ?: return mode
        val at = java.time.ZonedDateTime.now(java.time.ZoneId.of(dnd.so("tz") ?: "UTC"))
        val t = at.toLocalTime(); val from = java.time.LocalTime.parse(dnd.s("start")); val to = java.time.LocalTime.parse(dnd.s("end"))
        val quiet = (if (from <= to) t >= from && t < to else t >= from || t < to) &&
            (dnd["days"] as? kotlinx.serialization.json.JsonArray)?.any { it.toString().toIntOrNull() == at.dayOfWeek.value } != false
        return if (quiet && mode == "ring") "silent" else mode
    }

    init {
        b.on("GET", "/calls/inbox") {
            val mine = calls.values.filter { it.state != "ended" && device.id in it.group.members && lapse(it).state != "ended" }
            obj("items" to mine.map { c ->
                val p = c.parts[device.account.id]
                val ringing = p != null && p.state in setOf("invited", "ringing") && now() < c.createdAt + RING_MS
                val caller = c.parts[c.createdBy]
                obj("call" to snap(c), "ring" to (if (ringing) obj("ringId" to p!!.ringId, "expiresAt" to c.createdAt + RING_MS,
                    "effectiveMode" to effectiveMode(c), "caller" to obj("accountId" to c.createdBy, "displayName" to caller?.name)) else null))
            }, "cursor" to null, "serverTime" to now())
        }
        b.on("POST", "/calls/start") { once { start(group(), body.so("initialMode") ?: "voice") } }
        b.on("POST", "/calls/{id}/join") { enter(call(), body.bo("replaceConnection") == true) }
        b.on("POST", "/calls/{id}/credentials") { val c = call(); grant(c, current(c), false) }
        b.on("POST", "/calls/{id}/connected") {
            val c = call()
            val p = current(c)
            p.state = "connected"; p.joinedAt = p.joinedAt ?: now(); p.leftAt = null
            c.state = "active"; c.firstMediaAt = c.firstMediaAt ?: now()
            changed(c)
            snap(c)
        }
        b.on("POST", "/calls/{id}/leave") {
            val c = call()
            val p = current(c)
            p.state = "left"; p.leftAt = now()
            if (c.screen?.s("participantId") == p.id) { c.screen = null; c.screenRevision++ }
            changed(c)
            snap(c)
        }
        b.on("POST", "/calls/{id}/still-here") { val c = call(); me(c); snap(c) }
        b.on("POST", "/calls/{id}/alive") { val c = call(); me(c); obj("call" to snap(c)) }
        b.on("POST", "/calls/{id}/decline") {
            val c = call()
            val p = me(c)
            if (p.ringId != body.s("ringId")) fail(409, "stale_ring", c)
            if (p.state in setOf("invited", "ringing")) { p.state = "declined"; changed(c) }
            obj()
        }
        b.on("POST", "/calls/{id}/ring-ack") {
            val c = call()
            val p = me(c)
            if (p.ringId != body.s("ringId")) fail(409, "stale_ring", c)
            p.delivery = body.s("delivery"); p.blocked = body.so("blockedReason")
            if (p.state == "invited") p.state = "ringing"
            changed(c)
            obj()
        }
        b.on("PUT", "/calls/{id}/recording") {
            val c = call()
            me(c)
            if (body.l("expectedRevision") != c.rec.l("revision")) fail(409, "stale_revision", c)
            val on = body.b("enabled")
            if (on && c.spans.lastOrNull()?.endedAt != null || on && c.spans.isEmpty()) c.spans += Span("span_" + hex(8), c.id)
            if (!on) c.spans.lastOrNull()?.let { if (it.endedAt == null) it.endedAt = now() }
            c.rec = obj("desiredEnabled" to on, "state" to if (on) "on" else "off", "revision" to c.rec.l("revision") + 1,
                "spanId" to (if (on) c.spans.last().id else null))
            c.toggles += obj("at" to now(), "byAccountId" to device.account.id, "enabled" to on)
            changed(c)
            obj("recording" to c.rec)
        }
        b.on("PATCH", "/calls/{id}/media") {
            val c = call()
            val p = current(c)
            for (k in listOf("mic", "cam", "screen")) body.so(k)?.let { p.media[k] = it }
            if (body.so("screen") == "on") c.screen?.takeIf { it.s("participantId") == p.id }?.let {
                c.screen = JsonObject(it + ("state" to el("active"))); c.screenRevision++
            }
            changed(c)
            obj()
        }
        b.on("POST", "/calls/{id}/screen") {
            val c = call()
            val p = current(c)
            if (body.l("expectedRevision") != c.screenRevision) fail(409, "screen_stale", c)
            val held = c.screen
            when (body.s("action")) {
                "reserve" -> {
                    if (held != null && held.s("participantId") != p.id && body.bo("replace") != true) fail(409, "screen_busy", c)
                    c.screen = obj("participantId" to p.id, "connectionGeneration" to p.generation, "reservationId" to "res_" + hex(6),
                        "screenGeneration" to c.screenRevision + 1, "rtcUid" to p.uid + 10_000, "state" to "reserved",
                        "reservedUntil" to now() + 60_000, "revision" to c.screenRevision + 1)
                }
                "release" -> if (held?.s("participantId") == p.id) { c.screen = null; p.media["screen"] = "off" }
                else -> fail(400, "invalid_action", c)
            }
            c.screenRevision++
            changed(c)
            obj("screen" to c.screen, "screenRevision" to c.screenRevision)
        }
        b.on("POST", "/calls/{id}/screen-credentials") {
            val c = call()
            val p = current(c)
            if (c.screen?.s("participantId") != p.id || c.screen?.s("reservationId") != body.s("reservationId")) fail(409, "screen_revoked", c)
            grant(c, p, true)
        }
        b.on("POST", "/calls/{id}/connecting") { val c = call(); current(c); obj() }
        b.on("POST", "/calls/{id}/captions") {
            val c = call()
            val p = current(c)
            p.captions = if (body.b("on")) body.so("lang") ?: "en" else null
            // Captions run (live) while any participant wants them; the transcript is kept from the relayed finals.
            c.captions = if (c.parts.values.any { it.captions != null }) "live" else "off"
            changed(c)
            obj()
        }
        b.on("POST", "/calls/{id}/transcript/relay") {
            val c = call()
            val p = current(c)
            for (e in body.a("items")) {
                val item = e as JsonObject
                c.transcript += obj("seq" to c.transcript.size + 1L, "id" to item.v("sid"), "speaker" to p.id, "at" to (item.lo("startAt") ?: now()),
                    "lang" to (item.so("culture") ?: "und"), "text" to item.s("text"), "tr" to obj(), "state" to "final")
            }
            // While captions are on, the channel's feed carries where the transcript now ends, for its members to read on.
            if (c.captions != "off" && body.a("items").isNotEmpty())
                c.group.add("captions", obj("callId" to c.id, "epoch" to 1, "seq" to c.transcript.size.toLong()))
            obj()
        }
        b.on("GET", "/calls/{id}/transcript") {
            val c = call()
            val after = q["after"]?.toLongOrNull() ?: 0
            obj("epoch" to 1, "seq" to c.transcript.size, "entries" to c.transcript.filter { it.l("seq") > after }, "more" to false)
        }
        fun mode(m: String?) { if (m != null && m !in listOf("ring", "silent", "off")) fail(400, "invalid_mode") }
        b.on("GET", "/calls/notify-preferences") { notify() }
        b.on("PUT", "/calls/notify-preferences") {
            val held = notify()
            if (body.l("expectedRevision") != held.l("revision")) fail(409, "stale_revision")
            body.oo("global")?.let { mode(it.s("mode")) }
            val changed = (body.oo("channels") ?: obj()).mapValues { (it.value as? JsonObject)?.so("mode").also(::mode) }
            // A null mode drops the channel's override, so the global mode applies again.
            val channels = JsonObject(held.o("channels") - changed.keys + changed.filterValues { it != null }.mapValues { obj("mode" to it.value) })
            obj("revision" to held.l("revision") + 1, "global" to (body.oo("global") ?: held.o("global")), "channels" to channels)
                .also { prefs[device.account.id] = it }
        }
        b.on("GET", "/calls/link") {
            val l = link(group())
            obj("enabled" to l.b("enabled"), "version" to l.l("version"), "url" to (if (l.b("enabled")) "https://pose.video/c/${l.s("token")}/call" else null))
        }
        b.on("PUT", "/calls/link") {
            val g = group()
            val l = link(g)
            body.lo("expectedVersion")?.let { if (it != l.l("version")) fail(409, "version_conflict") }
            val token = if (body.s("action") == "rotate") hex(12) else l.s("token")
            val enabled = when (body.s("action")) { "enable", "rotate", "ensure" -> true; "disable" -> false; else -> fail(400, "invalid_action") }
            links[g.id] = obj("enabled" to enabled, "version" to l.l("version") + 1, "token" to token)
            obj("enabled" to enabled, "version" to l.l("version") + 1, "url" to (if (enabled) "https://pose.video/c/$token/call" else null))
        }
        b.on("GET", "/calls/link-preview") {
            val g = byLink(q("t")) ?: fail(404, "link_invalid")
            obj("channelName" to g.name, "memberCount" to g.members.size, "live" to (live(g) != null),
                "member" to (device.id in g.members))
        }
        b.on("POST", "/calls/link-entry") {
            val g = byLink(body.s("t")) ?: fail(404, "link_invalid")
            once {
                if (device.id !in g.members) {
                    if (g.members.size >= Chat.MEMBER_LIMIT) fail(409, "member_limit")
                    g.members[device.id] = Member(device.id, "guest").also { it.label = body.so("displayName") }
                    b.chat.roster(g, "join", device.id)
                }
                val answer = start(g, "voice")
                val c = calls.getValue(answer.o("call").s("callId"))
                body.so("displayName")?.let { c.parts.getValue(device.account.id).name = it }
                val media = body.oo("initialMedia")
                c.parts.getValue(device.account.id).let { p -> media?.so("mic")?.let { p.media["mic"] = it }; media?.so("cam")?.let { p.media["cam"] = it } }
                JsonObject(answer + mapOf("group" to el(g.id), "generation" to el(g.generation), "call" to snap(c)))
            }
        }
        b.on("GET", "/calls/history") {
            val g = group()
            val all = calls.values.filter { it.group === g && lapse(it).state == "ended" && it.deletedAt == null }.sortedByDescending { it.createdAt }
                .dropWhile { c -> q["before"]?.let { c.id != it } ?: false }.let { l -> if (q["before"] != null) l.drop(1) else l }
            val page = all.take((q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100))
            obj("items" to page.map { c ->
                obj("callId" to c.id, "initialMode" to c.mode, "createdAt" to c.createdAt, "createdBy" to c.createdBy,
                    "endedAt" to c.endedAt, "endReason" to c.endReason,
                    "participants" to c.parts.values.map { obj("accountId" to it.account, "displayName" to it.name, "joined" to (it.joinedAt != null)) },
                    "spans" to c.spans.map { s -> obj("id" to s.id, "startedAt" to s.startedAt, "endedAt" to s.endedAt, "archiveStatus" to "failed") },
                    "toggles" to c.toggles, "missedByMe" to (c.parts[device.account.id]?.state == "missed"))
            }, "next" to (if (all.size > page.size) page.last().id else null))
        }
        b.on("GET", "/calls/spans") {
            val g = group()
            obj("spans" to calls.values.filter { it.group === g }.flatMap { c -> c.spans.map { s ->
                obj("id" to s.id, "callId" to c.id, "runId" to s.run, "startedAt" to s.startedAt, "endedAt" to s.endedAt, "endReason" to c.endReason,
                    "archiveStatus" to if (s.endedAt == null) "pending" else "failed", "hasVideoContent" to false)
            } }, "next" to null)
        }
        b.on("GET", "/calls/spans/{id}/media") {
            val (c, s) = span()
            obj("parts" to emptyList<Any>(), "archiveStatus" to if (s.endedAt == null) "pending" else "failed", "callId" to c.id,
                "processing" to (s.rendering?.let { obj("stage" to "render", "percent" to it) } ?: Omit))
        }
        b.on("GET", "/calls/spans/{id}/transcript") {
            val (c, s) = span()
            val lines = c.transcript.filter { it.l("at") in s.startedAt..(s.endedAt ?: Long.MAX_VALUE) }
            if (lines.isEmpty()) return@on obj("status" to "none")
            obj("status" to "ready", "lang" to lines.first().s("lang"), "text" to lines.joinToString("\n") { it.s("text") },
                "cues" to lines.map { obj("offsetMs" to it.l("at") - s.startedAt, "durationMs" to 0, "text" to it.s("text")) })
        }
    }

    /** The participant [d] is in [g]'s live call, by which the channel's watch room names its reports; null out of the call. */
    fun endpoint(g: Group, d: Device): String? = live(g)?.parts?.get(d.account.id)?.takeIf { it.state in LIVE }?.id

    /** The replay renderer (no part of this server) reports span [id]'s render at [percent], or its end (null). */
    fun render(id: String, percent: Int?) = b.lock.withLock { calls.values.flatMap { it.spans }.first { it.id == id }.rendering = percent }

    private fun Call.span(): Pair<CallRec, Span> {
        val c = calls.values.firstOrNull { c -> c.spans.any { it.id == p("id") } } ?: fail(404, "unknown_span")
        if (device.id !in c.group.members) fail(403, "not_member")
        return c to c.spans.first { it.id == p("id") }
    }

    companion object {
        const val RING_MS = 45_000L
        val LIVE = setOf("joining", "connected", "reconnecting")
    }
}
