// Part of the replacement backend (stubs/server): messages, the feed, voice, blobs, files and read state.
package video.pose.stubs.server

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Messages, the long-poll feed and history, entries and bin, voice, blobs, speech, files, read state and schedule templates. */
internal class ChatLog(private val b: PoseBackend, private val chat: Chat) {
    private class Chunk(val bytes: ByteArray, val auCount: Int, val sig: String)
    private class Voice(val group: Group) {
        val chunks = sortedMapOf<Int, Chunk>()
        var end: JsonObject? = null
    }
    private class FilePart(val bytes: ByteArray) { var confirmed = false }

    private val voices = mutableMapOf<String, Voice>()
    private val blobs = mutableMapOf<String, Triple<String, ByteArray, Group?>>()
    private val tts = mutableSetOf<String>()
    private val files = mutableMapOf<String, MutableMap<Int, FilePart>>()
    private val grants = mutableMapOf<String, Triple<String, Int, Boolean>>()
    private val states = mutableMapOf<String, MutableList<JsonObject>>()
    private val templates = mutableMapOf<String, MutableMap<String, JsonObject>>()
    private var templateSeq = 0L

    private fun visible(g: Group, e: Event) = e.message == null || e.message !in g.purged && g.messages[e.message]?.deletedAt == null

    private fun json(e: Event): JsonObject {
        val age = now() - e.at
        val left = e.live - age
        return obj(
            "seq" to e.seq, "kind" to e.kind, "live" to (left > 0), "ageMs" to age,
            "remainingLiveMs" to (if (left > 0) left else Omit), e.kind to e.payload,
        )
    }

    private fun messageEvent(g: Group, m: Message) = json(g.events[(m.seq - 1).toInt()])

    /** The feed page after [after]: waits up to [wait] ms for an event or another member's signal. */
    private fun Call.feed(g: Group, after: Long, wait: Long, limit: Int, through: Long?, scoped: Boolean): JsonObject {
        val d = device
        val start = now()
        // A signal posted between two polls wakes the next one at once.
        val since = minOf(start, g.signalled[d.id] ?: start)
        b.await(start + wait.coerceIn(0, 25_000)) {
            val cap = through ?: Long.MAX_VALUE
            true.takeIf { g.events.any { it.seq > after && it.seq <= cap } || g.signals.any { it.first >= since && it.second != d.id } }
        }
        val cap = through ?: g.head
        val events = mutableListOf<JsonObject>()
        var upTo = after
        var size = 0
        var more = false
        var calls = false
        var runs = false
        var library = false
        var captions: JsonObject? = null
        val flags = mutableSetOf<String>()
        for (e in g.events) {
            if (e.seq <= after) continue
            if (e.seq > cap) break
            if (events.size >= limit || size > PAGE_BYTES) { more = true; break }
            if (e.kind == "calls") calls = true else if (e.kind == "runs") runs = true else if (e.kind == "library") library = true
            // A call's transcript mark: the page carries the latest one as its captions delivery.
            else if (e.kind == "captions") captions = e.payload
            // An account's marks (its prefs, its video thread reads) flag its own devices' pages.
            else if (e.kind in ACCOUNT_MARKS) { if (e.payload.so("account") == d.account.id) flags += e.kind }
            else if (visible(g, e)) json(e).also { events += it; size += it.toString().length }
            upTo = e.seq
        }
        g.delivered[d.id] = maxOf(g.delivered[d.id] ?: 0, upTo)
        chat.profile(d.id).seen = now()
        g.signals.removeIf { it.first < now() - SIGNAL_MS }
        // Each signal goes to a reader once: those posted since its mark, which then moves past the newest it got.
        val signals = g.signals.filter { it.first >= (g.signalled[d.id] ?: 0L) && it.second != d.id }
        g.signalled[d.id] = maxOf(now(), (signals.maxOfOrNull { it.first } ?: 0L) + 1)
        return obj(
            "group" to g.id, "generation" to g.generation, "events" to events, "upTo" to upTo, "more" to more,
            "through" to (if (scoped) cap else Omit),
            "presence" to g.members.keys.filter { it != d.id }.associateWith { chat.profile(it).seen.takeIf { s -> s > 0 }?.let { s -> now() - s } },
            "signals" to signals.map { it.third },
            "calls" to (if (calls) true else Omit),
            "runs" to (if (runs) true else Omit),
            "library" to (if (library) true else Omit),
            "captions" to (captions ?: Omit),
            "prefs" to (if ("prefs" in flags) true else Omit),
            "translations" to (if ("translations" in flags) true else Omit),
            "videoThreadRead" to (if ("videoThreadRead" in flags) true else Omit),
        )
    }

    private fun Call.history(g: Group, before: Long, limit: Int): JsonObject {
        val kinds = setOf("message", "end", "blob")
        val older = g.events.filter { it.seq < before && it.kind in kinds && visible(g, it) }
        val page = older.takeLast(limit.coerceIn(1, 100))
        val more = older.size > page.size
        return obj(
            "group" to g.id, "events" to page.map(::json), "head" to g.head,
            "older" to (if (more) page.first().seq else 0L), "more" to more,
        )
    }

    /** The group of an account-scoped request, checked against the caller's principal. */
    private fun Call.scoped(): Group {
        if (q("account") != device.account.id) throw Fail(409, "account_changed")
        val g = with(chat) { group(q("group")) }
        if (g.generation != ql("generation")) throw Fail(409, "generation_retired")
        return g
    }

    private fun Call.push(bound: Boolean): JsonObject {
        val text = text
        val messages = body.a("messages")
        if (messages.size > 50) throw Fail(400, "too_many_messages")
        val g = with(chat) {
            open(if (bound) {
                val sent = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(header("X-Pose-Chat-Principal")).decodeToString()) }.getOrNull()
                if (sent != device.principal) throw Fail(409, "principal_changed")
                val scope = body.o("scope")
                group(scope.s("group")).also { if (it.generation != scope.l("generation")) throw Fail(409, "generation_retired") }
            } else {
                val env = (messages.firstOrNull() as? JsonObject)?.oo("envelope")
                (env?.so("group") ?: env?.so("groupId"))?.let { group(it) } ?: selected()
            })
        }
        val live = (body.lo("live") ?: 0L).coerceIn(0, 10_000)
        val results = messages.mapIndexed { i, m ->
            val env = (m as? JsonObject)?.oo("envelope")
            val id = env?.so("id")
            val sig = (m as? JsonObject)?.so("sig")
            val known = id?.let { g.messages[it] }
            when {
                id == null || sig == null -> obj("id" to (id ?: ""), "error" to "invalid_message")
                id in g.purged -> obj("id" to id, "purged" to true)
                known != null -> obj("id" to id, "seq" to known.seq, "duplicate" to true)
                else -> {
                    val raw = rawAt(text, "messages", i, "envelope")!!
                    val e = g.add("message", obj("envelope" to raw(raw), "sig" to sig, "authorAccount" to device.account.id), live, id)
                    g.messages[id] = Message(id, g.id, device.id, env.so("kind"), raw, sig, e.seq)
                    obj("id" to id, "seq" to e.seq)
                }
            }
        }
        return if (bound) obj("group" to g.id, "results" to results) else obj("results" to results)
    }

    /** Applies [op] to the caller's entries; with `all`, to at most [BATCH] per round. */
    private fun Call.entries(op: String): JsonObject {
        val g = with(chat) { group() }
        val mayEdit = { m: Message -> m.sender == device.id || g.owner == device.id }
        val refs = if (body.bo("all") == true) emptyList() else body.a("entries").map { it as? JsonObject ?: throw Fail(400, "invalid_request") }
        val calls = refs.filter { it.s("type") == "call" && b.calls.entry(g, it.s("id"), op, device.id) }.map { it.s("id") }
        val targets: List<Message> = if (body.bo("all") == true) {
            g.messages.values.filter { mayEdit(it) && (if (op == "delete") it.deletedAt == null else it.deletedAt != null) }
        } else {
            refs.mapNotNull { ref -> g.messages[ref.s("id")].takeIf { ref.s("type") == "message" }?.takeIf(mayEdit) }
        }
        val done = targets.take(BATCH)
        for (m in done) when (op) {
            "delete" -> { m.deletedAt = now(); m.deletedBy = device.id }
            "restore" -> { m.deletedAt = null; m.deletedBy = null }
            else -> { g.messages.remove(m.id); g.purged += m.id }
        }
        if (done.isNotEmpty() || calls.isNotEmpty()) g.add("entries", obj("op" to op, "messages" to done.map { it.id }, "calls" to calls, "at" to now()))
        return obj("entries" to done.map { obj("type" to "message", "id" to it.id) } + calls.map { obj("type" to "call", "id" to it) }, "more" to (targets.size > done.size))
    }

    /** The chunk count an end envelope declares, wherever it sits. */
    private fun chunksOf(e: JsonElement): Long? = when (e) {
        is JsonObject -> e.lo("chunks") ?: e.values.firstNotNullOfOrNull(::chunksOf)
        is JsonArray -> e.firstNotNullOfOrNull(::chunksOf)
        else -> null
    }

    /** The file reference `{id, chunks}` some message of [g] carries for [file]. */
    private fun fileRef(g: Group, file: String): JsonObject? {
        fun find(e: JsonElement): JsonObject? = when (e) {
            is JsonObject -> e.takeIf { it.so("id") == file && it.lo("chunks") != null } ?: e.values.firstNotNullOfOrNull(::find)
            is JsonArray -> e.firstNotNullOfOrNull(::find)
            else -> null
        }
        return g.messages.values.firstNotNullOfOrNull { m -> find(Json.parseToJsonElement(m.envelope)) }
    }

    private fun fileState(g: Group, file: String): JsonObject {
        val parts = files["${g.id}/$file"]
        val total = fileRef(g, file)?.l("chunks")
        if (parts == null && total == null) throw Fail(404, "unknown_file")
        val missing = (0 until (total ?: 0).toInt()).filter { parts?.get(it)?.confirmed != true }
        return obj("state" to if (total != null && missing.isEmpty()) "COMPLETE" else "UPLOADING", "missing" to missing.take(1000), "more" to (missing.size > 1000))
    }

    private fun grant(group: String, file: String, i: Int, write: Boolean): JsonObject {
        val token = hex(16)
        grants[token] = Triple("$group/$file", i, write)
        return obj("i" to i, "url" to "${b.url}/media/v4/chat/files/data/$token", "expiresAtMs" to now() + 3_600_000)
    }

    /** A plain MPEG audio stream of silent frames, as long as [text] would take to say (about 75 ms a character). */
    private fun speech(text: String): ByteArray {
        val frame = ByteArray(104).also { it[0] = -1; it[1] = -5; it[2] = 0x10; it[3] = -64 }
        val frames = (text.length * 3).coerceIn(1, 2000)
        return ByteArray(frames * frame.size) { frame[it % frame.size] }
    }

    init {
        with(chat) {
            b.on("POST", "/chat/messages") { push(header("X-Pose-Chat-Principal") != null) }
            b.on("POST", "/chat/messages/bound") { push(true) }
            b.on("GET", "/chat/feed") {
                val limit = (q["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 200)
                when {
                    q["account"] == null -> feed(selected(), ql("after"), ql("wait"), limit, null, false)
                    q["before"] != null -> history(scoped(), ql("before"), limit)
                    else -> feed(scoped(), ql("after"), ql("wait"), limit, q["through"]?.toLongOrNull(), true)
                }
            }
            b.on("GET", "/chat/entries") {
                val g = group(q("group"))
                val ids = q("ids").split(',').filter { it.isNotEmpty() }.take(50)
                obj("group" to g.id, "events" to ids.mapNotNull { g.messages[it]?.takeIf { m -> m.deletedAt == null } }.map { messageEvent(g, it) }, "more" to emptyList<String>())
            }
            for (op in listOf("delete", "restore", "purge")) b.on("POST", "/chat/entries/$op") { entries(op) }
            b.on("GET", "/chat/bin") {
                val g = group(q("group"))
                val all = g.messages.values.filter { it.deletedAt != null }.filter { m -> q["after"]?.let { m.id > it } ?: true }.sortedBy { it.id }
                val page = all.take(100)
                obj(
                    "items" to page.map {
                        obj("type" to "message", "id" to it.id, "kind" to (it.kind ?: "text"), "seq" to it.seq, "sender" to it.sender,
                            "sentAt" to it.sentAt, "deletedAt" to it.deletedAt, "expiresAt" to it.deletedAt!! + 30 * Chat.DAY,
                            "deletedBy" to it.deletedBy, "envelope" to it.envelope, "sig" to it.sig)
                    } + b.calls.bin(g),
                    "next" to (if (all.size > page.size) page.last().id else Omit),
                )
            }
            b.on("PUT", "/chat/voice/{id}/{idx}") {
                val id = p("id")
                val idx = p("idx").toIntOrNull()?.takeIf { it >= 0 } ?: throw Fail(400, "invalid_chunk")
                val au = header("x-pose-au-count")?.toIntOrNull()?.takeIf { it in 1..50 } ?: throw Fail(400, "invalid_chunk")
                val sig = header("x-pose-chunk-signature")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "invalid_chunk")
                if (bytes.isEmpty() || bytes.size > 4096) throw Fail(400, "invalid_chunk")
                val v = voices.getOrPut(id) { Voice(chat.groups[groupOf(id)]?.takeIf { device.id in it.members } ?: selected()) }
                if (device.id !in v.group.members) throw Fail(403, "not_member")
                if (v.chunks.containsKey(idx)) return@on reply(200, obj("id" to id, "idx" to idx))
                if (v.chunks.values.sumOf { it.bytes.size } + bytes.size > VOICE_QUOTA) throw Fail(413, "chat_quota")
                v.chunks[idx] = Chunk(bytes, au, sig)
                // Live for the budget the sender gives (X-Pose-Live, or x-pose-live-ms), at most LIVE_MS; 0 is not live.
                val live = (header("X-Pose-Live") ?: header("x-pose-live-ms"))?.toLongOrNull()?.coerceIn(0, LIVE_MS) ?: 0
                val capture = header("X-Pose-Capture-Ms")?.toLongOrNull()
                v.group.add(
                    "chunk",
                    obj("id" to id, "idx" to idx, "b64" to Base64.getEncoder().encodeToString(bytes), "auCount" to au, "sig" to sig, "captureMs" to (capture ?: Omit)),
                    live, id,
                )
                reply(201, obj("id" to id, "idx" to idx))
            }
            b.on("POST", "/chat/voice/{id}/end") {
                val id = p("id")
                val g = chat.groups[groupOf(id)]
                val v = voices[id] ?: g?.let { Voice(it).also { v -> voices[id] = v } } ?: throw Fail(404, "unknown_message")
                if (device.id !in v.group.members) throw Fail(403, "not_member")
                if (v.end != null) return@on reply(200, obj("id" to id))
                val end = body.o("end")
                val count = chunksOf(end)
                if (count != null && (0 until count.toInt()).any { it !in v.chunks }) throw Fail(409, "end_incomplete")
                val raw = raw(rawAt(text, "end")!!)
                v.end = obj("end" to raw, "sig" to body.s("sig"), "chunks" to (count ?: v.chunks.size.toLong()))
                v.group.add("end", obj("end" to raw, "sig" to body.s("sig")), 0, id)
                reply(201, obj("id" to id))
            }
            b.on("GET", "/chat/voice/{id}/{idx}") {
                val v = voices[p("id")] ?: throw Fail(404, "unknown_message")
                if (device.id !in v.group.members) throw Fail(403, "not_member")
                val c = v.chunks[p("idx").toIntOrNull()] ?: throw Fail(404, "absent")
                Reply(200, c.bytes, "application/octet-stream", mapOf("x-pose-au-count" to c.auCount.toString(), "x-pose-chunk-signature" to c.sig))
            }
            b.on("GET", "/chat/voice/{id}") {
                val v = voices[p("id")] ?: throw Fail(404, "unknown_message")
                if (device.id !in v.group.members) throw Fail(403, "not_member")
                val have = v.chunks.keys.filter { it >= (q["from"]?.toIntOrNull() ?: 0) }
                obj("have" to have.take(2000), "expected" to (v.end?.lo("chunks") ?: Omit), "end" to (v.end ?: Omit), "more" to (have.size > 2000))
            }
            b.on("PUT", "/chat/blobs/{id}") {
                val id = p("id")
                if (bytes.size > 1 shl 20) throw Fail(413, "blob_too_large")
                if (header("X-Sha256")?.lowercase() != sha256(bytes)) throw Fail(400, "sha256_mismatch")
                blobs[id]?.let { return@on if (it.second.contentEquals(bytes)) reply(200, obj("id" to id)) else throw Fail(409, "blob_conflict") }
                val mime = header("Content-Type")?.substringBefore(';')?.trim() ?: "application/octet-stream"
                val g = runCatching { selected() }.getOrNull()
                blobs[id] = Triple(mime, bytes, g)
                g?.add("blob", obj("id" to id, "size" to bytes.size, "mime" to mime))
                reply(201, obj("id" to id))
            }
            b.on("GET", "/chat/blobs/{id}") {
                val (mime, data, g) = blobs[p("id")] ?: throw Fail(404, "absent")
                if (g != null && device.id !in g.members) throw Fail(403, "not_member")
                Reply(200, data, mime)
            }
            b.on("POST", "/chat/tts") {
                device
                val text = body.s("text")
                val audio = speech(text)
                obj("mime" to "audio/mpeg", "sha256" to sha256(audio), "size" to audio.size, "b64" to Base64.getEncoder().encodeToString(audio), "cached" to !tts.add(text))
            }
            b.on("POST", "/chat/files/grants") {
                val g = group()
                val file = body.s("file")
                val parts = files.getOrPut("${g.id}/$file") { mutableMapOf() }
                val chunks = body.a("chunks").map { it.toString().toInt() }
                val done = chunks.filter { parts[it]?.confirmed == true }
                obj("grants" to (chunks - done.toSet()).map { grant(g.id, file, it, true) }, "done" to done)
            }
            b.on("POST", "/chat/files/confirm") {
                val g = group()
                val file = body.s("file")
                val parts = files.getOrPut("${g.id}/$file") { mutableMapOf() }
                val missing = body.a("parts").mapNotNull { e ->
                    val p = e as JsonObject
                    val i = p.l("i").toInt()
                    val part = parts[i]?.takeIf { it.bytes.size.toLong() == p.l("bytes") && sha256(it.bytes) == p.s("sha256") }
                    part?.confirmed = true
                    i.takeIf { part == null }
                }
                obj("missing" to missing, "state" to fileState(g, file).s("state"))
            }
            b.on("GET", "/chat/files/state") { fileState(group(q("group")), q("file")) }
            b.on("POST", "/chat/files/read") {
                val g = group()
                val file = body.s("file")
                val parts = files["${g.id}/$file"] ?: throw Fail(404, "unknown_file")
                obj("urls" to body.a("chunks").map { it.toString().toInt() }.filter { parts[it]?.confirmed == true }.map {
                    grant(g.id, file, it, false) + ("ctSha256" to el(sha256(parts.getValue(it).bytes)))
                })
            }
            b.on("PUT", "/chat/files/data/{token}") {
                val (key, i, write) = grants[p("token")]?.takeIf { it.third } ?: throw Fail(403, "invalid_grant")
                val parts = files.getValue(key)
                if (parts[i]?.confirmed == true) throw Fail(409, "exists")
                parts[i] = FilePart(bytes)
                Reply(201, ByteArray(0))
            }
            b.on("GET", "/chat/files/data/{token}") {
                val (key, i) = grants[p("token")] ?: throw Fail(403, "invalid_grant")
                Reply(200, files[key]?.get(i)?.bytes ?: throw Fail(404, "absent"), "application/octet-stream")
            }
            b.on("GET", "/chat/state") {
                val g = scoped()
                val log = states.getOrPut("${device.account.id}/${g.id}/${g.generation}") { mutableListOf() }
                val after = ql("after")
                val through = q["through"]?.toLongOrNull() ?: log.size.toLong()
                val page = log.filter { it.l("seq") in (after + 1)..through }.take((q["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 100))
                val next = page.lastOrNull()?.l("seq") ?: maxOf(after, through)
                obj("account" to device.account.id, "group" to g.id, "generation" to g.generation, "events" to page,
                    "next" to next, "through" to through, "more" to (next < through))
            }
            b.on("POST", "/chat/state") {
                if (body.s("account") != device.account.id) throw Fail(409, "account_changed")
                val g = group()
                if (g.generation != body.l("generation")) throw Fail(409, "generation_retired")
                val log = states.getOrPut("${device.account.id}/${g.id}/${g.generation}") { mutableListOf() }
                val results = body.a("ops").take(100).map { e ->
                    val op = e as JsonObject
                    val id = op.s("messageId")
                    val bits = op.l("bits").toInt()
                    val held = log.lastOrNull { it.s("messageId") == id }?.l("bits")?.toInt() ?: 0
                    val status = when {
                        bits !in 1..15 || !MESSAGE_ID.matches(id) -> "invalid"
                        held or bits == held -> "already_applied"
                        else -> "applied".also { log += obj("seq" to log.size + 1L, "messageId" to id, "bits" to (held or bits)) }
                    }
                    obj("opId" to op.s("opId"), "messageId" to id, "bits" to bits, "status" to status)
                }
                obj("account" to device.account.id, "group" to g.id, "generation" to g.generation, "results" to results)
            }
            b.on("GET", "/schedule-templates") {
                val mine = templates[device.account.id].orEmpty().values.filter { it.l("seq") > ql("after") }.sortedBy { it.l("seq") }
                val page = mine.take((q["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 200))
                obj("templates" to page, "next" to (if (mine.size > page.size) page.last().l("seq") else null), "revision" to templateSeq)
            }
            b.on("POST", "/schedule-templates") {
                val mine = templates.getOrPut(device.account.id) { linkedMapOf() }
                val results = body.a("ops").map { e ->
                    val op = e as JsonObject
                    val held = mine[op.s("id")]
                    if ((held?.l("revision") ?: 0L) != op.l("baseRevision")) {
                        obj("opId" to op.s("opId"), "error" to "conflict", "template" to (held ?: Omit))
                    } else {
                        val t = obj(
                            "id" to op.s("id"), "name" to op.s("name"), "activities" to op.a("activities"),
                            "revision" to (held?.l("revision") ?: 0L) + 1, "deleted" to op.b("deleted"), "seq" to ++templateSeq,
                        )
                        mine[op.s("id")] = t
                        obj("opId" to op.s("opId"), "template" to t)
                    }
                }
                obj("results" to results, "revision" to templateSeq)
            }
        }
    }

    /** A voice message's size, chunk and audio-unit counts, and the length its end declares (if any). */
    fun voiceFacts(g: Group, id: String): List<Long?>? = voices[id]?.takeIf { it.group === g }?.let { v ->
        fun ms(e: JsonElement?): Long? = when (e) {
            is JsonObject -> e.lo("durationMs") ?: e.values.firstNotNullOfOrNull(::ms)
            is JsonArray -> e.firstNotNullOfOrNull(::ms)
            else -> null
        }
        listOf(v.chunks.values.sumOf { it.bytes.size }.toLong(), v.chunks.size.toLong(), v.chunks.values.sumOf { it.auCount }.toLong(), ms(v.end))
    }

    /** Forgets what [account] keeps here: read state and schedule templates. */
    fun reset(account: String) {
        templates.remove(account)
        states.keys.removeIf { it.startsWith("$account/") }
    }

    /** The group of a known message, else null. */
    private fun groupOf(message: String): String? = chat.groups.values.firstOrNull { message in it.messages }?.id

    companion object {
        const val PAGE_BYTES = 256 * 1024
        const val SIGNAL_MS = 6_000L
        val ACCOUNT_MARKS = setOf("prefs", "translations", "videoThreadRead")
        const val LIVE_MS = 10_000L
        const val BATCH = 200
        const val VOICE_QUOTA = 8 shl 20
        val MESSAGE_ID = Regex("^m_[0-9a-f]{16}$")
    }
}
