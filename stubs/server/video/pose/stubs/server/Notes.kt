// Part of the replacement backend (stubs/server): run marks, voice-overs and the video threads over them.
package video.pose.stubs.server

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** A mark or voice-over on a run: what the thread of the run lists. */
internal abstract class Note(val run: Run, val id: String, val creator: Device) {
    val ordinal = run.b.next()
    val createdAt = now()
    var seq = ordinal
    var deleted = false
    var revision = 0L
    var thread: JsonObject? = null
    val key get() = run.key + ("id" to el(id))
}

internal class Mark(run: Run, id: String, creator: Device, val op: JsonObject) : Note(run, id, creator) {
    var text = op.s("text")
    var drawing: JsonElement = op["drawing"] ?: JsonNull
    val parts = sortedMapOf<Int, ByteArray>()
}

internal class Voiceover(run: Run, id: String, creator: Device, val op: JsonObject) : Note(run, id, creator) {
    var caption = op.oo("thread")?.so("caption")
    var deletedAt: Long? = null
    var audio = ByteArray(0)
}

/** Run marks and their audio, voice-overs with their audio and face clips, and the video threads over both. */
internal class Notes(private val b: PoseBackend) {
    private val marks = mutableListOf<Mark>()
    private val voiceovers = mutableListOf<Voiceover>()
    private val staged = mutableMapOf<String, MutableMap<Int, ByteArray>>()
    private val operations = mutableSetOf<String>()
    /** Per account: the refs seen in each thread, and the read events of each channel. */
    private val seen = mutableMapOf<String, MutableSet<String>>()
    private val readEvents = mutableMapOf<String, MutableList<JsonObject>>()

    private fun Call.run(o: JsonObject, rider: String = "riderId") = with(b.runs) { run(o.s("sessionId"), o.s("runId"), o.s(rider)) }
    private fun notes(r: Run) = (marks + voiceovers).filter { it.run === r }.sortedBy { it.ordinal }

    private fun markWire(m: Mark): JsonObject {
        // A removed mark travels as a full tombstone (its place, no text), which the app's confirmed marks take in.
        val c = m.op
        return obj(
            "id" to m.id, "creator" to m.creator.id, "deleted" to m.deleted, "full" to true, "cameraId" to c.s("cameraId"),
            "streamId" to c.s("streamId"), "sourcePtsUs" to c.l("sourcePtsUs"), "text" to if (m.deleted) "" else m.text,
            "drawing" to if (m.deleted) JsonNull else m.drawing,
            "textRevision" to m.revision, "audio" to (c["audio"] ?: JsonNull), "autoAppended" to false,
            "creatorAccount" to m.creator.account.id, "createdAtMs" to m.createdAt,
            "anchorScope" to (m.thread?.so("anchorScope") ?: "moment"),
        )
    }

    private fun voiceWire(v: Voiceover, detail: Boolean = false): JsonObject {
        val c = v.op
        val t = v.thread
        return obj(
            "id" to v.id, "riderId" to v.run.rider, "sessionId" to v.run.session, "runId" to v.run.id, "creator" to v.creator.id,
            "cameraId" to c.s("cameraId"), "durationMs" to c.l("durationMs"), "audio" to c.o("audio"), "deleted" to v.deleted,
            "createdAt" to v.createdAt, "deletedAt" to v.deletedAt, "seq" to v.seq,
            "face" to (c.oo("face")?.takeIf { !v.deleted } ?: Omit), "timeline" to (if (detail) c["timeline"] else Omit),
            "caption" to (if (t != null) v.caption.orEmpty() else Omit), "captionRevision" to (if (t != null) v.revision else Omit),
            "presentationKind" to (t?.so("presentationKind") ?: Omit),
        )
    }

    /** Applies one run-marks op: the result the pushing rider reads back. */
    private fun Call.markOp(op: JsonObject): JsonObject {
        val head = obj("op" to op.s("op"), "riderId" to op.s("riderId"), "sessionId" to op.s("sessionId"), "runId" to op.s("runId"), "id" to op.s("id"))
        fun result(m: Mark?, error: String? = null) = head + mapOf(
            "mark" to (m?.let(::markWire) ?: JsonNull), "seq" to el(m?.seq), "error" to el(error),
        )
        val r = run(op) ?: return result(null, if (b.runs.find(op.s("sessionId"), op.s("runId")) == null) "unavailable" else "run_gone")
        if (r.channel?.let { b.chat.groups[it]?.archivedAt } != null) return result(null, "channel_archived")
        val held = marks.firstOrNull { it.run === r && it.id == op.s("id") }
        if (op.s("op") == "create") {
            if (held != null) return if (held.creator === device) result(held) else result(null, "exists")
            if (op.s("cameraId") !in r.cameras) return result(null, "invalid_camera")
            if (marks.count { it.run === r && !it.deleted } >= 500) return result(null, "too_many")
            // A voice note's parts were staged before the create; they must add up to the audio it names.
            val key = listOf(op.s("riderId"), op.s("sessionId"), op.s("runId"), op.s("id")).joinToString("|")
            val parts = op.oo("audio")?.let { audio ->
                val parts = staged[key].orEmpty()
                val data = (0 until audio.l("parts").toInt()).map { parts[it] ?: return result(null, "audio_mismatch") }.fold(ByteArray(0)) { a, p -> a + p }
                if (sha256(data) != audio.s("sha256") || data.size.toLong() != audio.l("bytes")) return result(null, "audio_mismatch")
                staged.remove(key)
            }
            return result(Mark(r, op.s("id"), device, op).also { it.thread = op.oo("thread"); parts?.let(it.parts::putAll); marks += it; threadEvent(r, it) })
        }
        held ?: return result(null, "unavailable")
        if (held.creator !== device && !(op.s("op") == "delete" && r.rider == device.id)) return result(held, "forbidden")
        val expected = op.lo("expectedRevision")
        if (expected != null && expected != held.revision && op.s("op") != "delete") return result(held, "text_conflict")
        when (op.s("op")) {
            "edit" -> { held.text = op.s("text"); held.revision++ }
            "append" -> { held.text = listOf(held.text, op.s("text")).filter { it.isNotEmpty() }.joinToString("\n"); held.revision++ }
            "draw" -> held.drawing = op["drawing"] ?: JsonNull
            "delete" -> held.deleted = true
            else -> return result(held, "invalid")
        }
        held.seq = b.next()
        return result(held)
    }

    private fun keyOf(q: Map<String, String>) = listOf("rider", "session", "run", "id").joinToString("|") { q[it].orEmpty() }

    private fun Call.voice(): Voiceover {
        val r = with(b.runs) { run(q("session"), q("run"), q("rider")) } ?: throw Fail(404, "unknown_run")
        return voiceovers.firstOrNull { it.run === r && it.id == q("id") } ?: throw Fail(404, "unknown_voiceover")
    }

    private fun Call.createVoice(op: JsonObject): JsonObject {
        val head = obj("id" to op.s("id"), "riderId" to op.s("riderId"), "sessionId" to op.s("sessionId"), "runId" to op.s("runId"))
        val r = run(op) ?: return head + ("error" to el(if (b.runs.find(op.s("sessionId"), op.s("runId")) == null) "unavailable" else "run_gone"))
        if (r.channel?.let { b.chat.groups[it]?.archivedAt } != null) throw Fail(409, "channel_archived")
        voiceovers.firstOrNull { it.run === r && it.id == op.s("id") }?.let {
            return if (it.creator === device && !it.deleted) head + ("voiceover" to voiceWire(it)) else head + ("error" to el("exists"))
        }
        val audio = op.o("audio")
        val key = listOf(op.s("riderId"), op.s("sessionId"), op.s("runId"), op.s("id")).joinToString("|")
        val parts = staged[key].orEmpty()
        val data = (0 until audio.l("parts").toInt()).map { parts[it] ?: return head + ("error" to el("audio_mismatch")) }
            .fold(ByteArray(0)) { a, p -> a + p }
        if (sha256(data) != audio.s("sha256") || data.size.toLong() != audio.l("bytes")) return head + ("error" to el("audio_mismatch"))
        op.oo("face")?.let { face ->
            val stem = sha256(key.encodeToByteArray()).take(16)
            if ((0 until face.l("parts").toInt()).any { b.originals.stored("pose/${device.id}/voiceover-face/$stem/$it") == null }) {
                return head + ("error" to el("face_missing"))
            }
        }
        val v = Voiceover(r, op.s("id"), device, op).also { it.audio = data; it.thread = op.oo("thread"); voiceovers += it }
        staged.remove(key)
        return head + ("voiceover" to voiceWire(v))
    }

    // Video threads.

    private fun threadId(r: Run) = "t_" + sha256("${r.rider}|${r.session}|${r.id}".encodeToByteArray()).take(24)
    private fun ref(n: Note) = obj("kind" to if (n is Mark) "mark" else "voiceover", "id" to n.id)
    private fun seenBy(d: Device, r: Run) = seen.getOrPut("${d.account.id}|${threadId(r)}") { mutableSetOf() }

    private fun item(n: Note): JsonObject {
        val base = obj("ref" to ref(n), "ordinal" to n.ordinal, "revision" to n.revision, "sourceSeq" to n.seq, "deleted" to n.deleted)
        if (n.deleted) return base
        val t = n.thread
        val author = obj("deviceId" to n.creator.id, "accountId" to n.creator.account.id, "displayName" to n.creator.account.name)
        val (scope, start, body) = when (n) {
            is Mark -> Triple(
                t?.so("anchorScope") ?: "moment",
                obj("cameraId" to n.op.s("cameraId"), "streamId" to n.op.s("streamId"), "sourcePtsUs" to n.op.l("sourcePtsUs")),
                obj("type" to "mark", "text" to n.text, "drawing" to n.drawing, "audio" to (n.op["audio"] ?: JsonNull)),
            )
            else -> {
                val v = n as Voiceover
                val stream = firstStream(v.op["timeline"]) ?: v.op.s("cameraId")
                Triple(
                    "video", obj("cameraId" to v.op.s("cameraId"), "streamId" to stream, "sourcePtsUs" to 0),
                    obj("type" to "voiceover", "caption" to v.caption.orEmpty(), "durationMs" to v.op.l("durationMs"),
                        "recordingType" to (t?.so("presentationKind") ?: "voiceover"), "mediaRef" to ref(v)),
                )
            }
        }
        return base + mapOf(
            "origin" to el("live"), "publicationSeq" to el(n.ordinal), "author" to author, "createdAtMs" to el(n.createdAt),
            "anchor" to obj("scope" to scope, "start" to start, "end" to null),
            "mentions" to el(((t?.get("mentions") as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { it.str }.map { id ->
                obj("deviceId" to id, "accountId" to b.accounts.device(id)?.account?.id)
            }),
            "replyTo" to (t?.oo("replyTo") ?: JsonNull), "body" to body,
        )
    }

    private fun firstStream(e: JsonElement?): String? = when (e) {
        is JsonObject -> e["streamId"]?.str ?: e.values.firstNotNullOfOrNull(::firstStream)
        is JsonArray -> e.firstNotNullOfOrNull(::firstStream)
        else -> null
    }

    private fun header(r: Run, d: Device): JsonObject {
        val all = notes(r)
        val live = all.filter { !it.deleted }
        val mine = seenBy(d, r)
        return obj(
            "id" to threadId(r), "key" to r.key, "channelId" to r.channel,
            "generation" to r.channel?.let { b.chat.groups[it]?.generation }, "firstPublicationSeq" to all.firstOrNull()?.ordinal,
            "activitySeq" to (all.maxOfOrNull { it.seq } ?: 0L), "liveCount" to live.size, "recordingCount" to live.count { it is Voiceover },
            "unreadCount" to live.count { it.creator !== d && ref(it).toString() !in mine },
            "latestRef" to live.lastOrNull()?.let(::ref), "title" to r.title.orEmpty(),
        )
    }

    /** A thread item's event in the feed of the run's channel, which relays it to the channel's members (an open player syncs it). */
    private fun threadEvent(r: Run, n: Note) {
        val g = r.channel?.let { b.chat.groups[it] } ?: return
        g.add("videoThread", obj("threadId" to threadId(r), "change" to "item", "itemRef" to ref(n), "ordinal" to n.ordinal,
            "publicationSeq" to n.ordinal, "activitySeq" to n.seq, "backfill" to false))
    }

    private fun Call.thread(): Run = with(b.runs) { run(q("session"), q("run"), q("rider")) } ?: throw Fail(404, "unknown_thread")

    private fun Call.editTarget(): Pair<Run, Note> {
        if (body.s("v") != THREADS) throw Fail(400, "invalid_request")
        val r = run(body.o("key")) ?: throw Fail(404, "unknown_thread")
        val ref = body.o("item")
        val n = notes(r).firstOrNull { it.id == ref.s("id") && (it is Mark) == (ref.s("kind") == "mark") } ?: throw Fail(404, "unknown_item")
        if (n.creator !== device) throw Fail(403, "forbidden")
        return r to n
    }

    private fun Call.envelope(r: Run, n: Note, replayed: Boolean) = obj("v" to THREADS, "thread" to header(r, device), "item" to item(n), "replayed" to replayed)

    private fun Call.scopeKey(): Pair<String, Group> {
        val scope = body.oo("scope")
        val account = scope?.so("account") ?: q("account")
        if (account != device.account.id) throw Fail(409, "principal_changed")
        val g = with(b.chat) { group(scope?.so("group") ?: q("group")) }
        return "$account|${g.id}" to g
    }

    fun markSummary(d: Device, channel: String?): JsonObject {
        val mine = marks.filter { b.runs.sees(d, it.run) && (channel == null || it.run.channel == channel) }
        return obj("seq" to (mine.maxOfOrNull { it.seq } ?: 0L), "live" to mine.count { !it.deleted })
    }

    /** The voice-over or mark audio a transcript is asked for: its size and length. */
    fun audioOf(kind: String, source: JsonObject): Pair<Int, Long>? {
        val r = b.runs.find(source.s("sessionId"), source.s("runId"))?.takeIf { it.rider == source.s("riderId") } ?: return null
        return if (kind == "voiceover") voiceovers.firstOrNull { it.run === r && it.id == source.s("voiceoverId") && !it.deleted }
            ?.let { it.audio.size to it.op.l("durationMs") }
        else marks.firstOrNull { it.run === r && it.id == source.s("markId") && !it.deleted }?.op?.oo("audio")
            ?.let { it.l("bytes").toInt() to it.l("durationMs") }
    }

    /** A voice-over's caption, for translations. */
    fun caption(source: JsonObject): String? = voiceovers.firstOrNull {
        it.run.session == source.s("sessionId") && it.run.id == source.s("runId") && it.id == source.s("voiceoverId") && !it.deleted
    }?.caption

    /** What can be searched on [r]: mark texts and voice-over captions with who made them and where. */
    fun texts(r: Run) = (marks + voiceovers).filter { it.run === r && !it.deleted }.mapNotNull { n ->
        val text = (if (n is Mark) n.text else (n as Voiceover).caption)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        obj("field" to if (n is Mark) "mark" else "voiceover", "text" to text, "itemId" to n.id, "authorId" to n.creator.id,
            "cameraId" to n.op().s("cameraId"), "streamId" to n.op().so("streamId"), "t0Ms" to n.op().lo("sourcePtsUs")?.div(1000))
    }

    private fun Note.op() = if (this is Mark) op else (this as Voiceover).op

    /** Counts of what was said on [channel]'s runs in [from, to): voice-overs, marks. */
    fun counts(channel: String, from: Long, to: Long) = listOf(voiceovers, marks).map { list ->
        list.count { it.run.channel == channel && !it.deleted && it.createdAt in from until to }
    }

    init {
        b.on("POST", "/recordings/marks") {
            device
            if (body.s("v") != MARKS) throw Fail(400, "invalid_request")
            obj("v" to MARKS, "results" to body.a("ops").map { markOp(it as JsonObject) })
        }
        b.on("GET", "/recordings/marks") {
            val after = ql("after")
            val mine = marks.filter { it.seq > after && b.runs.sees(device, it.run) }.sortedBy { it.seq }
            val page = mine.take(200)
            obj(
                "v" to MARKS, "upTo" to (page.lastOrNull()?.seq ?: after), "more" to (mine.size > page.size),
                "items" to page.map { it.run.key + mapOf("seq" to el(it.seq), "mark" to markWire(it)) },
            )
        }
        b.on("PUT", "/recordings/marks/audio") {
            // Parts are staged under the mark's key before the create that names them.
            val key = body.o("key")
            run(key) ?: throw Fail(404, "unknown_run")
            val data = runCatching { Base64.getDecoder().decode(body.s("bytes")) }.getOrNull() ?: throw Fail(400, "invalid_audio")
            if (data.size > 32_768 || sha256(data) != body.s("sha256")) throw Fail(400, "invalid_audio")
            staged.getOrPut(listOf(key.s("riderId"), key.s("sessionId"), key.s("runId"), key.s("markId")).joinToString("|")) { sortedMapOf() }[body.l("idx").toInt()] = data
            obj("v" to AUDIO, "idx" to body.l("idx"), "sha256" to body.s("sha256"))
        }
        b.on("GET", "/recordings/marks/audio") {
            val r = with(b.runs) { run(q("sessionId"), q("runId"), q("riderId")) } ?: throw Fail(404, "unknown_run")
            val m = marks.firstOrNull { it.run === r && it.id == q("markId") && !it.deleted } ?: throw Fail(404, "unknown_mark")
            val audio = m.op.oo("audio") ?: throw Fail(404, "no_audio")
            val data = (0 until audio.l("parts").toInt()).map { m.parts[it] ?: throw Fail(404, "audio_incomplete") }.fold(ByteArray(0)) { a, p -> a + p }
            obj("v" to AUDIO, "key" to r.key + ("markId" to el(m.id)), "audio" to audio, "bytes" to Base64.getEncoder().encodeToString(data))
        }
        b.on("PUT", "/recordings/voiceovers/part") {
            device
            if (header("X-Part-SHA256") != sha256(bytes)) throw Fail(400, "sha256_mismatch")
            val parts = staged.getOrPut(keyOf(q)) { sortedMapOf() }
            if (parts.size >= 64 && ql("idx").toInt() !in parts) throw Fail(409, "staging_full")
            parts[ql("idx").toInt()] = bytes
            obj("v" to VOICEOVERS, "idx" to ql("idx"), "size" to bytes.size)
        }
        b.on("POST", "/recordings/voiceovers") {
            device
            obj("v" to VOICEOVERS, "results" to body.a("ops").map { createVoice(it as JsonObject) })
        }
        b.on("POST", "/recordings/voiceovers/delete") {
            obj("v" to VOICEOVERS, "results" to body.a("ops").map { e ->
                val k = e as JsonObject
                val head = obj("id" to k.s("id"), "riderId" to k.s("riderId"), "sessionId" to k.s("sessionId"), "runId" to k.s("runId"))
                val v = run(k)?.let { r -> voiceovers.firstOrNull { it.run === r && it.id == k.s("id") } }
                when {
                    v == null -> head + ("error" to el("unavailable"))
                    v.creator !== device && v.run.rider != device.id -> head + mapOf("error" to el("forbidden"), "voiceover" to voiceWire(v))
                    else -> {
                        if (!v.deleted) { v.deleted = true; v.deletedAt = now(); v.seq = b.next() }
                        head + ("voiceover" to voiceWire(v))
                    }
                }
            })
        }
        b.on("GET", "/recordings/voiceovers") {
            val after = ql("after")
            val mine = voiceovers.filter { it.seq > after && b.runs.sees(device, it.run) }.sortedBy { it.seq }
            val page = mine.take(200)
            obj("v" to VOICEOVERS, "items" to page.map { voiceWire(it) }, "upTo" to (page.lastOrNull()?.seq ?: after).toString(), "more" to (mine.size > page.size))
        }
        b.on("GET", "/recordings/voiceovers/one") { obj("v" to VOICEOVERS, "item" to voiceWire(voice().takeIf { !it.deleted } ?: throw Fail(404, "deleted"), true)) }
        b.on("GET", "/recordings/voiceovers/audio") {
            Reply(200, voice().takeIf { !it.deleted }?.audio ?: throw Fail(404, "deleted"), "application/octet-stream")
        }
        b.on("GET", "/recordings/voiceovers/face") {
            val v = voice()
            val face = v.op.oo("face")?.takeIf { !v.deleted } ?: throw Fail(404, "no_face")
            val stem = sha256(keyOf(q).encodeToByteArray()).take(16)
            val parts = (0 until face.l("parts").toInt()).map {
                b.originals.stored("pose/${v.creator.id}/voiceover-face/$stem/$it") ?: throw Fail(404, "face_missing")
            }
            face + mapOf("v" to el(VOICEOVERS), "parts" to el(parts.map { Base64.getEncoder().encodeToString(it) }))
        }
        b.on("GET", "/recordings/thread") {
            val r = thread()
            val before = q["beforeOrdinal"]?.toLongOrNull() ?: Long.MAX_VALUE
            val items = notes(r).filter { it.ordinal < before && (q["section"] != "timed" || it is Mark) }
            val page = items.takeLast((q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200))
            val h = header(r, device)
            obj("v" to THREADS, "thread" to h, "items" to page.map(::item),
                "next" to (if (items.size > page.size) page.first().ordinal else null), "through" to h.l("activitySeq"))
        }
        b.on("GET", "/recordings/thread/item") {
            val r = thread()
            val n = notes(r).firstOrNull { it.id == q("id") && (it is Mark) == (q("kind") == "mark") } ?: throw Fail(404, "unknown_item")
            envelope(r, n, false)
        }
        b.on("PATCH", "/recordings/thread/items") {
            val (r, n) = editTarget()
            if (body.s("operationId") in operations) return@on envelope(r, n, true)
            if (n.deleted) throw Fail(410, "deleted", body = obj("code" to "deleted"))
            if (body.l("expectedRevision") != n.revision) throw Fail(409, "revision_conflict", body = obj("code" to "revision_conflict", "current" to item(n)))
            body.so("text")?.let { if (n is Mark) n.text = it else (n as Voiceover).caption = it; n.revision++ }
            if (body.containsKey("mentions") || body.containsKey("replyTo")) {
                n.thread = JsonObject((n.thread ?: obj()) + body.filterKeys { it == "mentions" || it == "replyTo" })
            }
            n.seq = b.next()
            operations += body.s("operationId")
            envelope(r, n, false)
        }
        b.on("DELETE", "/recordings/thread/items") {
            val (r, n) = editTarget()
            if (!operations.add(body.s("operationId"))) return@on envelope(r, n, true)
            if (!n.deleted) { n.deleted = true; (n as? Voiceover)?.deletedAt = now(); n.seq = b.next() }
            envelope(r, n, false)
        }
        b.on("GET", "/chat/video-threads") {
            val (_, g) = scopeKey()
            val after = ql("after")
            val cards = b.runs.all.filter { it.channel == g.id && it.state == "ACTIVE" && notes(it).isNotEmpty() }.map { header(it, device) }
                .filter { q["snapshot"] == "1" || it.l("activitySeq") > after }.sortedBy { it.l("activitySeq") }
            val page = cards.take((q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200))
            obj("v" to THREADS, "cards" to page, "removed" to emptyList<String>(),
                "next" to (page.lastOrNull()?.l("activitySeq") ?: after), "through" to b.head, "more" to (cards.size > page.size))
        }
        b.on("POST", "/chat/video-threads/read") {
            val (scope, g) = scopeKey()
            val r = b.runs.all.firstOrNull { it.channel == g.id && threadId(it) == body.s("threadId") } ?: throw Fail(404, "unknown_thread")
            val refs = body.a("seen").map { it as JsonObject }
            seenBy(device, r) += refs.map { obj("kind" to it.s("kind"), "id" to it.s("id")).toString() }
            val seq = b.next()
            readEvents.getOrPut(scope) { mutableListOf() } += obj("seq" to seq, "threadId" to threadId(r), "seen" to refs,
                "allReadSeq" to 0, "admissionSeq" to 0, "reset" to false)
            // The account's other devices in the channel read their threads' reads again.
            g.add("videoThreadRead", obj("account" to device.account.id))
            obj("v" to THREADS, "privateSeq" to seq, "seen" to refs, "unreadCount" to header(r, device).l("unreadCount"))
        }
        b.on("GET", "/chat/video-threads/read-state") {
            val (scope, _) = scopeKey()
            val after = ql("after")
            val events = readEvents[scope].orEmpty().filter { it.l("seq") > after }
            val page = events.take((q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200))
            obj("v" to THREADS, "events" to page, "next" to (page.lastOrNull()?.l("seq") ?: after), "through" to b.head, "more" to (events.size > page.size))
        }
        b.on("POST", "/chat/video-threads/read-all") {
            val (scope, g) = scopeKey()
            val through = body.lo("throughSeq") ?: b.head
            val runs = b.runs.all.filter { it.channel == g.id }
            runs.forEach { r -> seenBy(device, r) += notes(r).filter { it.seq <= through }.map { ref(it).toString() } }
            val seq = b.next()
            readEvents.getOrPut(scope) { mutableListOf() } += obj("seq" to seq, "threadId" to null, "seen" to emptyList<String>(),
                "allReadSeq" to through, "admissionSeq" to 0, "reset" to false)
            obj("v" to THREADS, "throughSeq" to through, "privateSeq" to seq,
                "newerUnreadCount" to runs.sumOf { header(it, device).l("unreadCount") })
        }
    }

    companion object {
        const val MARKS = "run-marks-v1"
        const val AUDIO = "mark-audio-v1"
        const val VOICEOVERS = "run-voiceovers-v1"
        const val THREADS = "video-threads-v2"
    }
}
