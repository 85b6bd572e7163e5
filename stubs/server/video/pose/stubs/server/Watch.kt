// Part of the replacement backend (stubs/server): watch-together sessions.
package video.pose.stubs.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Watch together: one live session a channel, led by one member, with its target, sync and readiness reports; long-polled. */
internal class Watch(private val b: PoseBackend) {
    private class Session(val id: String, val group: Group, var leader: String) {
        var presenterEpoch = 1L
        var contentEpoch = 1L
        var rev = 1L
        var syncEpoch = 0L
        var target: JsonElement = JsonNull
        var sync: JsonElement = JsonNull
        var nav: JsonElement = JsonNull
        var away = false
        val participants = linkedMapOf<String, JsonObject>()
        val createdAt = now()
        var updatedAt = createdAt
        var ended: Pair<Long, String>? = null
    }

    private val sessions = mutableListOf<Session>()

    private fun json(s: Session) = obj(
        "id" to s.id, "group" to s.group.id, "leader" to s.leader, "presenterEpoch" to s.presenterEpoch,
        "contentEpoch" to s.contentEpoch, "rev" to s.rev, "syncEpoch" to s.syncEpoch, "target" to s.target,
        "contentStatus" to if (s.target is JsonNull) "empty" else "available", "sync" to s.sync,
        "participants" to s.participants.values.toList(), "nav" to s.nav, "away" to s.away,
        "createdAt" to s.createdAt, "updatedAt" to s.updatedAt,
        "endedAt" to (s.ended?.first ?: Omit), "endReason" to (s.ended?.second ?: Omit),
    )

    private fun answer(s: Session) = obj("v" to V, "session" to json(s), "now" to now())

    private fun conflict(s: Session): Nothing =
        throw Fail(409, CONFLICT, body = answer(s) + mapOf("error" to el(CONFLICT), "code" to el(CONFLICT)))

    private fun Call.session(): Session {
        val s = sessions.firstOrNull { it.id == p("id") } ?: throw Fail(404, "unavailable")
        if (device.id !in s.group.members) throw Fail(403, "forbidden")
        return s
    }

    /** The session open for writes by its leader at [epoch]. */
    private fun Call.led(epoch: Long): Session {
        val s = session()
        if (s.ended != null) throw Fail(410, "ended")
        if (s.group.archivedAt != null) throw Fail(409, "channel_archived")
        if (s.leader != device.id || epoch != s.presenterEpoch) conflict(s)
        return s
    }

    private fun touch(s: Session) {
        s.rev++
        s.updatedAt = now()
    }

    init {
        b.on("GET", "/recordings/watch") {
            val g = with(b.chat) { group(q("group")) }
            obj("v" to V, "session" to sessions.lastOrNull { it.group === g && it.ended == null }?.let(::json), "now" to now())
        }
        b.on("POST", "/recordings/watch") {
            val g = with(b.chat) { open(group()) }
            answer(sessions.lastOrNull { it.group === g && it.ended == null } ?: Session("w-" + hex(12), g, device.id).also { sessions += it })
        }
        b.on("POST", "/recordings/watch/{id}/claim") {
            val s = session()
            if (s.ended != null) throw Fail(410, "ended")
            if (body.l("expectedPresenterEpoch") != s.presenterEpoch) conflict(s)
            s.leader = device.id
            s.presenterEpoch++
            touch(s)
            answer(s)
        }
        b.on("PUT", "/recordings/watch/{id}") {
            val s = led(body.l("presenterEpoch"))
            body.lo("expectedRev")?.let { if (it != s.rev) conflict(s) }
            body["sync"]?.let { sync ->
                if (body.lo("expectedSyncEpoch") != s.syncEpoch) conflict(s)
                s.sync = sync
                s.syncEpoch = (sync as? JsonObject)?.lo("epoch") ?: s.syncEpoch
            }
            val target = body["target"] ?: JsonNull
            if (target != s.target) { s.target = target; s.contentEpoch++ }
            s.away = body.b("away")
            if (body.containsKey("nav")) s.nav = body.getValue("nav")
            touch(s)
            answer(s)
        }
        b.on("POST", "/recordings/watch/{id}/ready") {
            val s = session()
            if (s.ended != null) throw Fail(410, "ended")
            // A member in the channel's call reports as its call participant, the id its tile on the call's stage has.
            val id = b.calls.endpoint(s.group, device) ?: device.id
            s.participants[id] = obj("id" to id, "syncEpoch" to body.l("syncEpoch"), "state" to body.s("state"),
                "progressPct" to body["progressPct"], "basis" to body.so("basis"))
            touch(s)
            answer(s) + ("report" to obj("admitted" to true, "reportSeq" to body.l("reportSeq")))
        }
        b.on("GET", "/recordings/watch/{id}") {
            val s = session()
            val after = q["after"]?.toLongOrNull() ?: 0L
            b.await(now() + (q["wait"]?.toLongOrNull() ?: 0L).coerceIn(0, 30_000)) { true.takeIf { s.rev > after || s.ended != null } }
            answer(s)
        }
        b.on("DELETE", "/recordings/watch/{id}") {
            val s = led(body.l("presenterEpoch"))
            s.ended = now() to "leader_ended"
            touch(s)
            answer(s)
        }
    }

    companion object {
        const val V = "watch-v3"
        const val CONFLICT = "watch_conflict"
    }
}
