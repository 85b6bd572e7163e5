// Part of the replacement backend (stubs/server): interval commands, replicated state objects, RTM tokens and previews.
package video.pose.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Signed interval commands and their pending queues, replicated state objects, RTM tokens, capabilities, previews and telemetry. */
internal class Control(private val b: PoseBackend) {
    private class Command(val proof: JsonObject, val c: JsonObject, val sequence: Long) {
        val acceptedAt = now()
        var receipt: JsonObject? = null
        val key get() = Triple(c.s("sessionId"), c.so("runId"), c.s("commandId"))
    }

    private class Preview(val proof: JsonObject, val c: JsonObject, val expires: Long) { var reply: String? = null }

    private val commands = mutableListOf<Command>()
    private val objects = linkedMapOf<Triple<String, String, String>, JsonObject>()
    private var stateRevision = 0L
    private val previews = mutableListOf<Preview>()
    private val previewState = mutableMapOf<String, JsonObject>()
    private val telemetry = mutableMapOf<String, Pair<Int?, Long>>()
    private val appId = hex(16)

    /** Where a rider put a run: channel, folder and destination, from the rider plan's headers. */
    val runPlaces = mutableMapOf<Pair<String, String>, Map<String, String>>()

    private fun view(x: Command) = obj(
        "sessionId" to x.c.s("sessionId"), "runId" to x.c.so("runId"), "commandId" to x.c.s("commandId"),
        "issuerDeviceId" to x.c.s("issuerDeviceId"), "cameraId" to x.c.s("cameraId"), "commandType" to x.c.s("commandType"),
        "proof" to x.proof, "state" to "ACCEPTED", "acceptedAt" to x.acceptedAt, "assertedAt" to null,
        "sequence" to x.sequence, "notifyPending" to (x.receipt == null), "receipt" to x.receipt,
    )

    private fun countdown(r: Reply) = Reply(r.status, r.bytes, r.type, r.headers + ("X-Pose-Countdown-Protocol" to "countdown-short-v1"))

    /** The contents of the state objects [writer] published. */
    fun contents(writer: String) = objects.values.filter { it.o("key").s("writerDeviceId") == writer }.map { it.s("content") }

    /** The devices whose state [d] reads: same account, proof-paired, or sharing a channel. */
    fun peers(d: Device): Set<String> =
        b.accounts.devicesOf(d.account).map { it.id }.toSet() + b.sync.pairedWith(d.id) +
            b.chat.memberOf(d).flatMap { it.members.keys } - d.id

    init {
        b.on("PUT", "/commands") {
            val proof = body.o("proof")
            val canonical = proof.s("canonicalCommand")
            proof.s("signatureBase64")
            val c = runCatching { Json.parseToJsonElement(canonical) as JsonObject }.getOrNull() ?: throw Fail(400, "invalid_command")
            if (c.s("issuerDeviceId") != device.id) throw Fail(403, "wrong_issuer")
            c.s("cameraId"); c.s("commandType")
            val cmd = Command(proof, c, commands.size + 1L)
            val held = commands.firstOrNull { it.key == cmd.key }
            if (held != null && held.proof.s("canonicalCommand") != canonical) throw Fail(409, "command_conflict")
            if (held == null) b.runs.command(c, device.id)
            b.shelf.creation(header("X-Pose-Review-Creation"), device)
            countdown(reply(200, view(held ?: cmd.also { commands += it })))
        }
        b.on("GET", "/commands") {
            val key = Triple(q("sessionId"), q["runId"], q("commandId"))
            countdown(reply(200, view(commands.firstOrNull { it.key == key } ?: throw Fail(404, "unknown_command"))))
        }
        b.on("GET", "/pending") {
            val after = ql("after")
            val limit = ql("limit").toInt().coerceIn(1, 128)
            val open = commands.filter { it.c.s("cameraId") == device.id && it.receipt == null }
            val priority = open.filter { it.c.s("commandType") in TERMINAL }
                .sortedWith(compareBy({ TERMINAL.indexOf(it.c.s("commandType")) }, { it.sequence })).take(32)
            val rest = open.filter { it.c.s("commandType") !in TERMINAL && it.sequence > after }
            val page = rest.take(limit)
            countdown(reply(200, obj(
                "priority" to priority.map(::view), "commands" to page.map(::view),
                "nextAfter" to (page.lastOrNull()?.sequence ?: after), "more" to (rest.size > page.size),
            )))
        }
        b.on("PUT", "/state/objects") {
            val key = body.o("key")
            val id = Triple(key.s("writerDeviceId"), key.s("kind"), key.s("objectId"))
            if (id.first != device.id) throw Fail(403, "wrong_writer")
            val version = body.l("version")
            body.s("content")
            if (id.second == "rider_plan") runCatching { Json.parseToJsonElement(id.third) as JsonObject }.getOrNull()?.let { plan ->
                val channel = header("X-Pose-Run-Channel")
                if (channel != null && b.chat.groups[channel]?.archivedAt != null) throw Fail(409, "channel_archived")
                val place = listOfNotNull(
                    channel?.let { "channel" to it }, header("X-Pose-Run-Folder")?.let { "folder" to it },
                    header("X-Pose-Run-Destination")?.let { "destination" to it }, header("X-Pose-Run-Demo-Folder")?.let { "demoFolder" to it },
                ).toMap()
                runPlaces[plan.s("sessionId") to plan.s("runId")] = place + ("rider" to device.id)
            }
            val held = objects[id]
            if (held == null || version > held.l("version")) {
                objects[id] = obj("key" to key, "version" to version, "content" to body.s("content"))
                stateRevision++
            } else if (version == held.l("version") && held.s("content") != body.s("content")) {
                throw Fail(409, "version_conflict")
            }
            if (id.second == "command_result") runCatching { Json.parseToJsonElement(id.third) as JsonObject }.getOrNull()?.let { k ->
                val stored = objects.getValue(id)
                commands.firstOrNull { it.key == Triple(k.s("sessionId"), k.so("runId"), k.s("commandId")) && it.c.s("cameraId") == device.id }
                    ?.let { it.receipt = obj("version" to stored.l("version"), "content" to stored.s("content"), "receivedAt" to now()) }
            }
            countdown(reply(200, objects.getValue(id)))
        }
        b.on("GET", "/state/objects") {
            val peers = peers(device)
            val tag = "\"$stateRevision-${peers.hashCode()}\""
            if (header("If-None-Match") == tag) return@on countdown(Reply(304, ByteArray(0), headers = mapOf("ETag" to tag)))
            val visible = objects.values.filter { it.o("key").s("writerDeviceId") in peers || header("X-Pose-State-Peers-Only") != "1" && it.o("key").s("writerDeviceId") == device.id }
            val from = q["cursor"]?.toIntOrNull() ?: 0
            val page = visible.drop(from).take(ql("limit").toInt().coerceIn(1, 128))
            val next = from + page.size
            countdown(reply(200, obj("objects" to page, "nextCursor" to (if (next < visible.size) next.toString() else null)), mapOf("ETag" to tag)))
        }
        b.on("GET", "/state/object") {
            val writer = q("writerDeviceId")
            if (writer != device.id && writer !in peers(device)) throw Fail(404, "unknown_object")
            countdown(reply(200, objects[Triple(writer, q("kind"), q("objectId"))] ?: throw Fail(404, "unknown_object")))
        }
        b.on("POST", "/rtm/token") {
            val ttl = 3_600_000L
            countdown(reply(200, obj("appId" to appId, "token" to "rtm_" + hex(24), "userId" to device.id, "expiresInMs" to ttl, "expireAt" to now() + ttl)))
        }
        b.on("GET", "/countdown/capabilities") {
            device
            val camera = b.accounts.device(q("cameraId"))
            countdown(reply(200, obj("capability" to "countdown-short-v1", "supported" to (camera?.protocols?.contains("countdown-short-v1") == true))))
        }
        b.on("GET", "/targets/v1/capabilities") {
            device
            val peer = b.accounts.device(q("deviceId"))
            countdown(reply(200, obj("capability" to "target-filtering-v1", "supported" to (peer?.protocols?.contains("target-filtering-v1") == true))))
        }
        b.on("GET", "/previews/capabilities") {
            device
            b.accounts.device(q("cameraId")) ?: throw Fail(404, "unknown_camera")
            obj("protocolVersion" to "cmaf-preview-v1")
        }
        b.on("POST", "/previews/commands") {
            val c = runCatching { Json.parseToJsonElement(body.s("canonicalCommand")) as JsonObject }.getOrNull() ?: throw Fail(400, "invalid_command")
            body.s("signatureBase64")
            if (c.s("issuerDeviceId") != device.id) throw Fail(403, "wrong_issuer")
            b.accounts.device(c.s("cameraId")) ?: throw Fail(404, "unknown_camera")
            val ttl = if (c.s("commandType") == "CLOSE_PREVIEW") 30_000L else 10_000L
            previews.removeIf { it.c.s("commandId") == c.s("commandId") && it.c.s("cameraId") == c.s("cameraId") && it.reply == null }
            previews += Preview(body, c, now() + ttl)
            reply(202, obj("accepted" to true))
        }
        b.on("GET", "/previews/result") {
            device
            val p = previews.lastOrNull {
                it.c.s("cameraId") == q("cameraId") && it.c.s("sessionId") == q("sessionId") &&
                    it.c.s("previewId") == q("previewId") && it.c.s("commandId") == q("commandId")
            } ?: throw Fail(404, "unknown_command")
            p.reply?.let { Reply(200, it.encodeToByteArray()) } ?: reply(202, obj("pending" to true))
        }
        b.on("GET", "/previews/pending") {
            val t = now()
            previews.removeIf { it.reply == null && it.expires < t - 60_000 }
            obj("entries" to previews.filter { it.c.s("cameraId") == device.id && it.reply == null && it.expires > t }.take(32)
                .map { obj("proof" to it.proof, "expiresInMs" to it.expires - t) })
        }
        b.on("POST", "/previews/results") {
            val proof = body.o("proof")
            val reply = body.s("reply")
            val p = previews.lastOrNull { it.proof == proof && it.c.s("cameraId") == device.id } ?: throw Fail(404, "unknown_command")
            p.reply = reply
            obj("stored" to true)
        }
        b.on("PUT", "/previews/state") {
            body.o("lease"); body.l("cameraRevision")
            previewState[device.id] = body
            obj("stored" to true)
        }
        b.on("PUT", "/camera-telemetry/v1") {
            if (body.l("version") != 1L) throw Fail(400, "invalid_version")
            telemetry[device.id] = body.lo("batteryPercent")?.toInt()?.takeIf { it in 0..100 } to now()
            obj("version" to 1)
        }
        b.on("GET", "/camera-telemetry/v1") {
            val id = q["cameraId"] ?: device.id
            if (id != device.id && id !in peers(device)) throw Fail(403, "not_peer")
            val (battery, at) = telemetry[id] ?: return@on obj("version" to 1)
            obj("version" to 1, "batteryPercent" to battery, "ageMs" to now() - at)
        }
    }

    companion object {
        val TERMINAL = listOf("STOP_CAMERA", "END_INTERVAL", "CLOSE_SESSION")
    }
}
