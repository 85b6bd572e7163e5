// Part of the replacement backend (stubs/server): runs and the album around them.
package video.pose.stubs.server

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** One recording or import: who rode it, which cameras took part, where it is filed and its lifecycle. */
internal class Run(val b: PoseBackend, val rider: String, val session: String, val id: String, val origin: String) {
    val cameras = linkedSetOf<String>()
    var createdAt: Long? = now()
    var filed: String? = null
    var folder: String? = null
    var title: String? = null
    var media = "video"
    /** The stream an import carries (recordings name theirs in the cameras' state). */
    var stream: String? = null
    var published = true
    var state = "ACTIVE"
    var deletedAt: Long? = null
    var expiresAt: Long? = null
    var changed = 0L
    val posters = mutableMapOf<String, ByteArray>()

    /** The channel the rider filed it in (rider plan or import headers). */
    val channel: String? get() = b.control.runPlaces[session to id]?.get("channel") ?: filed
    val key get() = obj("riderId" to rider, "sessionId" to session, "runId" to id)
    val quality get() = if (createdAt == null) "uncertain" else if (origin == "import") "import_time" else "rider_clock"
}

/**
 * Runs and the album around them: the run list and lookup, lifecycle and recycle bin, posters,
 * clip metadata, the sync summary and replay manifests built from the verified originals of the
 * streams each camera reported for the run.
 */
internal class Runs(private val b: PoseBackend) {
    val all = mutableListOf<Run>()
    /** Clip metadata by session, run and item; the account's own items (session [ACCOUNT]) also by the account. */
    private val metadata = linkedMapOf<List<String>, JsonObject>()

    /** A BEGIN_INTERVAL command names a run: its rider, session and camera. */
    fun command(c: JsonObject, issuer: String) {
        val runId = c.so("runId") ?: return
        if (c.so("commandType") != "BEGIN_INTERVAL") return
        val r = all.firstOrNull { it.session == c.s("sessionId") && it.id == runId }
            ?: Run(b, issuer, c.s("sessionId"), runId, "recording").also { all += it; it.changed = b.next() }
        r.cameras += c.s("cameraId")
    }

    fun sees(d: Device, r: Run): Boolean = r.rider == d.id || d.id in r.cameras ||
        b.accounts.device(r.rider)?.account === d.account ||
        r.channel?.let { b.chat.groups[it] }?.let { !it.deleted && d.id in it.members } == true

    fun find(session: String, run: String) = all.firstOrNull { it.session == session && it.id == run && it.state != "PURGED" }

    /** The run [d] may see, by rider (when given), session and run. */
    fun Call.run(session: String, run: String, rider: String? = null): Run? =
        all.firstOrNull { it.session == session && it.id == run && (rider == null || it.rider == rider) && it.state != "PURGED" && sees(device, it) }

    fun visible(d: Device, channel: String? = null) = all.filter {
        it.state == "ACTIVE" && it.published && sees(d, it) && (channel == null || it.channel == channel)
    }

    fun channelOfShared(token: String): String? {
        val text = runCatching { Base64.getUrlDecoder().decode(token).decodeToString() }.getOrNull() ?: return null
        val (session, run) = text.split('\n').takeIf { it.size == 2 } ?: return null
        return find(session, run)?.channel
    }

    private fun item(d: Device, r: Run): JsonObject {
        val peers = b.control.peers(d)
        val cams = r.cameras.toList()
        val full = cams.size <= 8
        return obj(
            "sessionId" to r.session, "runId" to r.id, "createdWallEpochMs" to r.createdAt?.toString(),
            "dateQuality" to r.quality,
            "origin" to r.origin, "defaultTitle" to r.title.takeIf { r.origin == "import" }, "cameraCount" to cams.size.coerceAtLeast(1),
            "detail" to if (full) "full" else "overflow",
            "contributions" to (if (full) cams else emptyList()).map {
                // Only a camera the caller is paired with carries facts.
                if (it == d.id || it in peers) contribution(r, it)
                else obj("cameraId" to it, "access" to "unknown", "executionStatus" to null, "coverageVersion" to null,
                    "availabilitySummary" to "unknown", "checkedAt" to null, "presentationNotices" to emptyList<String>(),
                    "playableDurationMs" to null, "expiresAt" to null)
            },
            "posters" to (if (full && r.posters.isNotEmpty()) r.posters.mapValues { sha256(it.value) } else Omit),
            "media" to (if (r.media == "audio") "audio" else Omit),
        )
    }

    /**
     * What the server holds of [camera]'s part in [r]: the status of the interval execution the camera
     * published for the run, and the verified video it uploaded on the run's streams.
     */
    private fun contribution(r: Run, camera: String): JsonObject {
        val execution = b.control.contents(camera).firstNotNullOfOrNull { text ->
            (runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject)?.takeIf { o ->
                (o["key"] as? JsonObject)?.let { it.so("sessionId") == r.session && it.so("runId") == r.id } == true && o.so("status") != null
            }
        }
        val status = execution?.so("status")
        val frames = (execution?.get("firstValidFrameMs") as? JsonPrimitive)?.longOrNull != null
        val segments = (execution?.get("segments") as? JsonArray)?.isNotEmpty() == true
        val unsettled = execution != null && ((execution["unreconciledExecutions"] as? JsonArray)?.isNotEmpty() == true ||
            listOf("coverageOverflow", "boundaryPending", "timeMappingPending").any { execution.bo(it) == true })
        val video = streamsOf(r, camera).flatMap { b.originals.verified(camera, it) }.map { it.first }
            .filter { it.s("kind") != "INIT" && it.so("trackKind") != "AUDIO" }
        val availability = when {
            status == "ACCEPTED" -> if (frames || segments) "recording_observed" else "accepted"
            status == "PENDING_TIME" -> "accepted"
            segments || video.isNotEmpty() -> "recorded"
            status == null || unsettled || frames -> "unknown"
            else -> "not_recorded"
        }
        val playable = video.sumOf { it.v("durationTicks").toLong() * 1000 / it.v("timescale").toLong().coerceAtLeast(1) }
        return obj("cameraId" to camera, "access" to "paired", "executionStatus" to status,
            "coverageVersion" to b.head.toString().takeIf { availability != "unknown" }, "availabilitySummary" to availability,
            "checkedAt" to now().toString(), "presentationNotices" to emptyList<String>(),
            "playableDurationMs" to playable.takeIf { video.isNotEmpty() }?.toString(), "expiresAt" to r.expiresAt?.toString())
    }

    /** Whether a camera still records [r]: the interval it published for the run is accepted or waits for its time. */
    private fun recording(r: Run) = r.cameras.any { contribution(r, it).so("executionStatus") in setOf("ACCEPTED", "PENDING_TIME") }

    private fun lifecycle(r: Run) = obj(
        "v" to RETENTION, "sessionId" to r.session, "runId" to r.id, "state" to r.state,
        "deletedAtMs" to r.deletedAt, "expiresAtMs" to r.expiresAt,
    )

    /** The stream ids [camera] reported for a run (any object in its state naming the run) or preview. */
    fun streams(camera: String, field: String, id: String): List<String> {
        val out = linkedSetOf<String>()
        fun ids(e: JsonElement) {
            when (e) {
                is JsonObject -> e.forEach { (k, v) -> if (k == "streamId") v.str?.let(out::add) else ids(v) }
                is JsonArray -> e.forEach(::ids)
                else -> {}
            }
        }
        fun walk(e: JsonElement) {
            when (e) {
                is JsonObject -> if (e[field]?.str == id) ids(e) else e.values.forEach(::walk)
                is JsonArray -> e.forEach(::walk)
                else -> {}
            }
        }
        b.control.contents(camera).forEach { text -> runCatching { Json.parseToJsonElement(text) }.getOrNull()?.let(::walk) }
        return out.toList()
    }

    /** The streams [camera] recorded for [r]. */
    fun streamsOf(r: Run, camera: String) = r.stream?.let(::listOf) ?: streams(camera, "runId", r.id)

    /**
     * A replay manifest (`v` 3, or 5 with [extra] naming the composition) of [owner]'s verified
     * originals on [streams]: one segment a stream, its tracks with their init asset, and its parts.
     */
    fun manifest(owner: String, session: String, run: String, streams: List<String>, extra: Map<String, Any?> = emptyMap()): JsonObject {
        val segments = streams.mapIndexedNotNull { i, stream ->
            val held = b.originals.verified(owner, stream).takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            fun asset(d: JsonObject, key: String) = obj("assetId" to d.s("assetId"), "url" to b.originals.readUrl(key),
                "sizeBytes" to d.v("sizeBytes"), "sha256Hex" to d.s("sha256Hex"))
            val (inits, parts) = held.partition { it.first.s("kind") == "INIT" }
            val video = parts.filter { it.first.so("trackKind") != "AUDIO" }
            val toUs = video.sumOf { it.first.v("durationTicks").toLong() * 1_000_000 / it.first.v("timescale").toLong().coerceAtLeast(1) }
            obj(
                "ordinal" to i, "streamId" to stream, "fromUs" to 0, "toUs" to toUs.takeIf { it > 0 },
                "tracks" to inits.map { (d, k) ->
                    obj("trackId" to d.v("trackId").toInt(), "kind" to d.v("trackKind"), "codecs" to d.v("codecs"),
                        "timescale" to d.v("timescale").toLong(), "init" to asset(d, k))
                },
                "parts" to parts.sortedBy { it.first.v("partSequence").toLong() }.map { (d, k) ->
                    obj("trackId" to d.v("trackId").toInt(), "seq" to d.v("partSequence").toLong(),
                        "decodeStartTicks" to d.v("decodeStartTicks").toLong(), "durationTicks" to d.v("durationTicks").toLong(),
                        "independent" to (d.bo("independent") ?: false),
                        "firstSampleUs" to (d.so("firstSampleElapsedUs")?.toLong() ?: (d.v("decodeStartTicks").toLong() * 1_000_000 / d.v("timescale").toLong())),
                        "asset" to asset(d, k))
                },
            )
        }
        return obj(
            "v" to (if (extra.isEmpty()) 3 else 5), "owner" to owner, "sessionId" to session, "runId" to run,
            "coverageVersion" to b.head, "status" to if (segments.isEmpty()) "PENDING_TIME" else "ENDED",
            "mediaState" to if (segments.isEmpty()) "PENDING" else "COMPLETE", "urlTtlMs" to 3_600_000,
            "next" to null, "segments" to segments,
        ) + extra.mapValues { el(it.value) }
    }

    /** Stores one clip-metadata write unless the caller's base is behind the stored value. */
    private fun Call.write(op: JsonObject): JsonObject {
        val session = op.s("sessionId")
        val runId = op.s("runId")
        val item = op.s("item")
        val head = obj("sessionId" to session, "runId" to runId, "item" to item)
        val r = all.firstOrNull { it.session == session && it.id == runId }
        // Phone names, camera rotations and cues belong to the caller's account, not to a run.
        val owned = session == ACCOUNT
        val error = when {
            owned -> null
            r == null -> "unknown_run"
            r.state == "PURGED" -> "run_gone"
            !sees(device, r) -> "forbidden"
            r.channel?.let { b.chat.groups[it]?.archivedAt } != null -> "channel_archived"
            else -> null
        }
        if (error != null) return head + ("error" to el(error))
        val key = listOfNotNull(session, runId, item, device.account.id.takeIf { owned })
        val held = metadata[key]
        if (held != null && op.lo("baseSeq") != held.l("seq")) {
            return head + mapOf("error" to el("stale"), "value" to held.getValue("value"), "seq" to el(held.l("seq")))
        }
        val entry = head + mapOf("value" to (op["value"] ?: el(null)), "seq" to el(b.next()), "by" to el(device.id),
            "byAccount" to el(device.account.id), "at" to el(op.lo("editedAtMs") ?: now()))
        metadata[key] = JsonObject(entry)
        // The write is answered without its `at` (a pull names it, as an edited version's): a frame write answered with one
        // proves nothing to its writer, which then disowns its frame and can't undo it.
        return JsonObject(entry - "at")
    }

    /** Whether run [r] is marked a favourite (its clip metadata item `favorite`). */
    fun favorite(r: Run) = (metadata[listOf(r.session, r.id, "favorite")]?.get("value") as? JsonPrimitive)?.booleanOrNull == true

    /** Whether [d] sees metadata entry [m]: an account item by its account (outside channels), else by its run (in [channel]). */
    private fun sees(d: Device, m: JsonObject, channel: String?) = if (m.s("sessionId") == ACCOUNT) channel == null && m.s("byAccount") == d.account.id
        else find(m.s("sessionId"), m.s("runId"))?.let { sees(d, it) && (channel == null || it.channel == channel) } == true

    /** The newest metadata seq among runs [d] sees (in [channel]) and its account's items. */
    fun metadataSeq(d: Device, channel: String?) = metadata.values.filter { sees(d, it, channel) }.maxOfOrNull { it.l("seq") } ?: 0L

    init {
        b.on("GET", "/recordings/runs") {
            val channel = q["channel"]?.also { with(b.chat) { group(it) } }
            val list = visible(device, channel).sortedByDescending { it.createdAt ?: 0 }
            val from = q["after"]?.let { a -> a.removePrefix("o").toIntOrNull()?.takeIf { a.startsWith("o") } ?: throw Fail(400, "invalid_cursor") } ?: 0
            val page = list.drop(from).take(ql("limit").toInt().coerceIn(1, 100))
            val next = from + page.size
            obj("v" to 1, "snapshot" to b.head.toString(), "next" to (if (next < list.size) "o$next" else null), "items" to page.map { item(device, it) })
        }
        b.on("GET", "/recordings/run") {
            val r = run(q("sessionId"), q("runId")) ?: throw Fail(404, "unknown_run")
            obj("item" to obj("sessionId" to r.session, "runId" to r.id, "contributions" to r.cameras.map { obj("cameraId" to it) }))
        }
        b.on("POST", "/recordings/lifecycle") {
            val r = run(body.s("sessionId"), body.s("runId")) ?: throw Fail(404, "unknown_run")
            val mine = r.rider == device.id || b.accounts.device(r.rider)?.account === device.account
            val state = body.s("state")
            when {
                !mine -> throw Fail(403, "not_owner")
                r.state == "EXPIRED" -> throw Fail(410, "expired")
                recording(r) -> throw Fail(409, "still_recording")
                state == r.state -> {}
                state == "TRASH" && r.state == "ACTIVE" -> { r.deletedAt = now(); r.expiresAt = now() + 30 * Chat.DAY }
                state == "ACTIVE" && r.state == "TRASH" -> { r.deletedAt = null; r.expiresAt = null }
                state == "PURGED" && r.state == "TRASH" -> {}
                state == "PURGED" -> throw Fail(403, "not_trashed")
                else -> throw Fail(409, "unsettled")
            }
            if (state != r.state) { r.state = state; r.changed = b.next() }
            lifecycle(r)
        }
        b.on("GET", "/recordings/lifecycle/changes") {
            val after = q["after"]?.toLongOrNull() ?: 0L
            val items = all.filter { it.channel == q("channel") && it.changed > after && sees(device, it) }
            obj(
                "items" to items.map { obj("sessionId" to it.session, "runId" to it.id, "state" to it.state, "deletedAt" to it.deletedAt,
                    "expiresAt" to it.expiresAt, "riderId" to it.rider) },
                "cursor" to maxOf(after, items.maxOfOrNull { it.changed } ?: 0L).toString(), "next" to null,
            )
        }
        b.on("GET", "/recordings/recycle-bin") {
            val items = all.filter { it.state == "TRASH" && sees(device, it) && (q["channel"] == null || it.channel == q["channel"]) }
            obj(
                "v" to RETENTION, "next" to null,
                "items" to items.map {
                    obj("sessionId" to it.session, "runId" to it.id, "state" to it.state, "deletedAtMs" to it.deletedAt,
                        "expiresAtMs" to it.expiresAt, "riderId" to it.rider,
                        "recording" to obj("title" to (it.title ?: "Run"), "createdWallEpochMs" to it.createdAt,
                            "cameras" to it.cameras.toList(), "rider" to it.rider))
                },
            )
        }
        b.on("POST", "/recordings/posters") {
            val keys = body.a("keys").take(48).map { it as JsonObject }
            obj("v" to 1, "posters" to keys.mapNotNull { k ->
                val data = run(k.s("sessionId"), k.s("runId"))?.posters?.get(k.s("cameraId")) ?: return@mapNotNull null
                k + mapOf("id" to el(sha256(data)), "data" to el(Base64.getEncoder().encodeToString(data)), "mime" to el("image/jpeg"))
            })
        }
        b.on("PUT", "/recordings/poster") {
            val r = run(q("sessionId"), q("runId")) ?: throw Fail(404, "unknown_run")
            if (bytes.size !in 1..65_536) throw Fail(400, "invalid_poster")
            if (q("cameraId") != device.id && r.rider != device.id) throw Fail(403, "forbidden")
            r.posters[q("cameraId")] = bytes
            obj("v" to 1, "id" to sha256(bytes))
        }
        b.on("POST", "/recordings/metadata") {
            device
            val ops = (body["items"] ?: body["ops"]) as? JsonArray ?: throw Fail(400, "invalid metadata request", body = obj("error" to "invalid metadata request", "code" to "invalid_metadata_request"))
            obj("v" to METADATA, "results" to ops.map { write(it as JsonObject) })
        }
        b.on("GET", "/recordings/metadata") {
            val after = ql("after")
            val mine = metadata.values.filter { it.l("seq") > after && sees(device, it, null) }
                .sortedBy { it.l("seq") }
            val page = mine.take(200)
            obj("v" to METADATA, "items" to page, "upTo" to (page.lastOrNull()?.l("seq") ?: maxOf(after, 0)).toString(), "more" to (mine.size > page.size))
        }
        for (path in listOf("/sync/summary", "/media/v4/sync/summary")) b.on("GET", path) {
            val channel = q["channel"]
            val lib = b.shelf.summary(device, channel)
            val marks = b.notes.markSummary(device, channel)
            obj(
                "v" to 1, "library" to lib, "marks" to marks + ("head" to el(b.head)),
                "metadata" to obj("seq" to metadataSeq(device, channel), "head" to b.head),
                "runs" to obj("count" to visible(device, channel).size),
            )
        }
        b.on("GET", "/originals/manifest") {
            val owner = q("owner")
            val r = run(q("sessionId"), q("runId")) ?: throw Fail(404, "unknown_run")
            if (owner !in r.cameras && owner != r.rider) throw Fail(404, "unknown_owner")
            manifest(owner, r.session, r.id, streamsOf(r, owner))
        }
        b.on("GET", "/previews/manifest") {
            val owner = q("owner")
            if (owner != device.id && owner !in b.control.peers(device)) throw Fail(403, "not_peer")
            manifest(owner, q("sessionId"), q("previewId"), streams(owner, "previewId", q("previewId"))) - "runId" +
                ("previewId" to el(q("previewId")))
        }
    }

    companion object {
        const val RETENTION = "recording-retention-v1"
        const val METADATA = "clip-metadata-v1"
        /** The session of the account-scoped metadata items (`account/phones`, `account/rotations`, `account/cues`). */
        const val ACCOUNT = "account"
    }
}

internal operator fun JsonObject.plus(other: Map<String, JsonElement>) = JsonObject(this as Map<String, JsonElement> + other)
internal operator fun JsonObject.plus(pair: Pair<String, JsonElement>) = JsonObject(this as Map<String, JsonElement> + pair)
internal operator fun JsonObject.minus(key: String) = JsonObject(this as Map<String, JsonElement> - key)
