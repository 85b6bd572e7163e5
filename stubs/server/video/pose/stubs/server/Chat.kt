// Part of the replacement backend (stubs/server): channels, members, invites and what devices publish to them.
package video.pose.stubs.server

import kotlinx.serialization.json.JsonObject

internal class Member(val device: String, var role: String) {
    var label: String? = null
    var hidden = false
}

/** One row of a channel's feed; [message] names the message whose deletion hides it. */
internal class Event(val seq: Long, val kind: String, val payload: JsonObject, val live: Long = 0, val message: String? = null) {
    val at = now()
}

internal class Message(val id: String, val group: String, val sender: String, val kind: String?, val envelope: String, val sig: String, val seq: Long) {
    val sentAt = now()
    var deletedAt: Long? = null
    var deletedBy: String? = null
}

internal class Group(val id: String, var name: String?, var owner: String) {
    var generation = 1L
    val members = linkedMapOf<String, Member>()
    val former = mutableListOf<String>()
    var inviteCode: String? = null
    var inviteToken: String? = null
    var inviteExpires = 0L
    var link = hex(16)
    var archivedAt: Long? = null
    var deleted = false
    var public = false
    var visibilityRevision = 0L
    var rosterAt = now()
    val events = mutableListOf<Event>()
    val messages = linkedMapOf<String, Message>()
    val purged = mutableSetOf<String>()
    val reads = mutableMapOf<String, Long>()
    val delivered = mutableMapOf<String, Long>()
    val signals = mutableListOf<Triple<Long, String, JsonObject>>()
    /** From when signals are new to each device (its last feed page handed it those before): a newer one wakes its next poll. */
    val signalled = mutableMapOf<String, Long>()
    val head get() = events.lastOrNull()?.seq ?: 0L

    fun add(kind: String, payload: JsonObject, live: Long = 0, message: String? = null) =
        Event(head + 1, kind, payload, live, message).also { events += it }
}

/** What a device publishes about itself to its channels. */
internal class Profile {
    var phone: String? = null
    var model: String? = null
    var tz: String? = null
    var camera: JsonObject? = null
    var access: JsonObject? = null
    var shareRead = true
    var selected: String? = null
    var seen = 0L
    var blocked: String? = null
}

/** Channels, members, invites, visibility and the device settings they show. */
internal class Chat(val b: PoseBackend) {
    val groups = linkedMapOf<String, Group>()
    private val profiles = mutableMapOf<String, Profile>()
    private val created = mutableMapOf<String, Pair<String, String>>()

    fun profile(device: String) = profiles.getOrPut(device) { Profile() }

    fun Call.group(id: String = body.s("group")): Group {
        val g = groups[id]?.takeIf { !it.deleted } ?: throw Fail(404, "unknown_channel")
        if (device.id !in g.members) throw Fail(403, "not_member", obj("memberships" to memberships(device)))
        return g
    }

    fun Call.owned(id: String = body.s("group")) = group(id).also { if (it.owner != device.id) throw Fail(403, "not_owner") }

    fun Call.open(g: Group) = g.also { if (g.archivedAt != null) throw Fail(409, "channel_archived") }

    fun Call.selected(): Group {
        val p = profile(device.id)
        val id = p.selected?.takeIf { groups[it]?.members?.containsKey(device.id) == true && groups[it]?.deleted == false }
            ?: memberOf(device).firstOrNull { !it.members.getValue(device.id).hidden }?.id
            ?: throw Fail(404, "no_channel", obj("memberships" to memberships(device)))
        p.selected = id
        return group(id)
    }

    fun memberOf(d: Device) = groups.values.filter { !it.deleted && d.id in it.members }

    private fun ownerLabel(g: Group) = b.accounts.device(g.owner)?.account?.let { it.name ?: it.username }

    fun memberships(d: Device) = memberOf(d).map { g ->
        val m = g.members.getValue(d.id)
        obj(
            "group" to g.id, "role" to m.role, "personName" to (m.label ?: Omit), "groupName" to (g.name ?: Omit),
            "latestSeq" to g.head, "ownerLabel" to (ownerLabel(g) ?: Omit),
            "archived" to (g.archivedAt != null), "hidden" to m.hidden,
        )
    }

    private fun member(g: Group, m: Member): JsonObject {
        val d = b.accounts.device(m.device)
        val p = profile(m.device)
        return obj(
            "device" to m.device, "role" to m.role, "personName" to (m.label ?: Omit),
            "publicSpki" to (d?.spki ?: Omit), "phoneName" to (p.phone ?: Omit), "model" to (p.model ?: Omit),
            "person" to (d?.account?.name ?: Omit),
            "seenAgoMs" to (if (p.seen > 0) now() - p.seen else Omit),
            "cameraOk" to (p.camera?.bo("camera") ?: Omit), "cameraRevision" to (p.camera?.lo("cameraRevision") ?: Omit),
            "cameraAccess" to (p.access ?: Omit), "local" to (p.tz?.let { obj("tz" to it) } ?: Omit),
            "account" to (d?.account?.id ?: Omit),
        )
    }

    fun state(g: Group, d: Device): JsonObject {
        val me = g.members.getValue(d.id)
        val invite = g.inviteCode?.let { obj("code" to it, "expiresAt" to g.inviteExpires, "token" to g.inviteToken) }
        return obj(
            "group" to g.id, "generation" to g.generation, "me" to member(g, me),
            "members" to g.members.values.map { member(g, it) }, "memberships" to memberships(d),
            "invite" to (invite ?: Omit), "rosterAt" to g.rosterAt, "name" to (g.name ?: Omit),
            "ownerLabel" to (ownerLabel(g) ?: Omit),
            "former" to g.former.mapNotNull { id ->
                b.accounts.device(id)?.let { obj("device" to id, "publicSpki" to it.spki, "account" to it.account.id) }
            },
            "archived" to (g.archivedAt != null), "archivedAt" to (g.archivedAt ?: Omit), "hidden" to me.hidden,
            "caps" to listOf("signals", "receipts"),
        )
    }

    fun roster(g: Group, action: String, device: String) {
        g.rosterAt = now()
        g.add("roster", obj("group" to g.id, "generation" to g.generation, "action" to action, "device" to device))
    }

    fun Call.join(g: Group): JsonObject {
        if (g.archivedAt != null) throw Fail(409, "channel_archived")
        if (device.id !in g.members) {
            if (g.members.size >= MEMBER_LIMIT) throw Fail(409, "member_limit")
            g.members[device.id] = Member(device.id, "member")
            g.former -= device.id
            roster(g, "join", device.id)
        }
        profile(device.id).selected = g.id
        return state(g, device)
    }

    private fun Call.leave(g: Group, d: String, action: String) {
        g.members.remove(d)
        g.former += d
        if (g.owner == d) g.members.values.firstOrNull()?.let { it.role = "account"; g.owner = it.device }
        roster(g, action, d)
    }

    private fun Call.newInvite(g: Group) {
        g.inviteCode = digits(6)
        g.inviteToken = hex(16)
        g.inviteExpires = now() + 7 * DAY
    }

    private fun byToken(token: String) = groups.values.firstOrNull {
        !it.deleted && (it.link == token || it.inviteToken == token && it.inviteExpires > now())
    }

    private fun url(g: Group) = "https://pose.video/c/${g.link}"

    /** The channel's Jam join link (its slug is the link token), under which the app builds and reads its share links. */
    private fun joinUrl(g: Group) = "https://pose.video/j/${g.link}"

    private fun visibility(g: Group) = obj("group" to g.id, "visibility" to if (g.public) "public" else "private", "revision" to g.visibilityRevision)

    /** Stores a revisioned preference unless a newer or different one is held: 409 [code] with details. */
    private fun revised(held: JsonObject?, sent: JsonObject, key: String, code: String, details: (JsonObject) -> JsonObject): JsonObject {
        val heldRev = held?.lo(key) ?: 0L
        val rev = sent.l(key)
        if (held != null && (rev < heldRev || rev == heldRev && held != sent)) throw Fail(409, code, details(held))
        return sent
    }

    init {
        b.on("GET", "/chat/group") { state(q["group"]?.let { group(it) } ?: selected(), device) }
        b.on("POST", "/chat/select") {
            val g = group()
            profile(device.id).selected = g.id
            state(g, device)
        }
        b.on("POST", "/chat/invite") {
            val g = open(body.so("group")?.let { group(it) } ?: selected())
            if (g.inviteCode == null || g.inviteExpires < now() || body.bo("rotate") == true) newInvite(g)
            // Regenerate: the old channel link stops joining too.
            if (body.bo("rotate") == true) g.link = hex(16)
            obj("group" to g.id, "invite" to obj("code" to g.inviteCode, "token" to g.inviteToken), "url" to url(g))
        }
        b.on("GET", "/chat/link") { val g = open(group(q("group"))); obj("group" to g.id, "url" to joinUrl(g)) }
        b.on("POST", "/chat/join") {
            val g = body.so("code")?.let { c -> groups.values.firstOrNull { !it.deleted && it.inviteCode == c && it.inviteExpires > now() } ?: throw Fail(400, "invalid_code") }
                ?: byToken(body.s("token")) ?: throw Fail(400, "invalid_token")
            join(g)
        }
        b.on("POST", "/chat/join-link") { join(byToken(body.s("token")) ?: throw Fail(404, "channel_unavailable")) }
        b.on("POST", "/chat/join-video") {
            val id = body.so("run") ?: body.s("folder")
            join(b.channelOfShared(id)?.let(groups::get)?.takeIf { !it.deleted } ?: throw Fail(404, "channel_unavailable"))
        }
        b.on("POST", "/chat/members") {
            val g = open(selected())
            if (g.owner != device.id) throw Fail(403, "not_owner")
            val other = body.s("device")
            if (b.accounts.device(other) == null) throw Fail(404, "unknown_device")
            if (other !in g.members) {
                if (g.members.size >= MEMBER_LIMIT) throw Fail(409, "member_limit")
                g.members[other] = Member(other, "member")
                g.former -= other
                roster(g, "add", other)
            }
            state(g, device)
        }
        b.on("POST", "/chat/remove") {
            val g = group()
            val other = body.s("device")
            if (other != device.id && g.owner != device.id) throw Fail(403, "not_owner")
            if (other !in g.members) throw Fail(404, "not_member")
            leave(g, other, "remove")
        }
        b.on("POST", "/chat/leave") {
            val g = group()
            leave(g, device.id, "leave")
            obj("group" to g.id, "left" to device.id, "rosterAt" to g.rosterAt)
        }
        b.on("POST", "/chat/name") {
            val g = open(group())
            g.name = body.s("name").trim().take(80).takeIf { it.isNotEmpty() }
            state(g, device)
        }
        b.on("POST", "/chat/device-name") {
            val g = group()
            (g.members[body.s("device")] ?: throw Fail(404, "not_member")).label = body.so("name")?.trim()?.take(80)?.takeIf { it.isNotEmpty() }
        }
        for (path in listOf("/chat/channels", "/chat/groups")) b.on("POST", path) {
            val name = body.s("name").trim().takeIf { it.length in 1..80 } ?: throw Fail(400, "invalid_name")
            val requestId = body.s("requestId")
            body.so("expectedAccount")?.let { if (it != device.account.id) throw Fail(403, "account_required") }
            created["${device.id}/$requestId"]?.let { (groupId, sentName) ->
                if (sentName != name) throw Fail(409, "request_conflict")
                val g = groups.getValue(groupId)
                if (g.deleted) throw Fail(410, "channel_deleted", obj("memberships" to memberships(device)))
                return@on state(g, device)
            }
            if (groups.values.count { !it.deleted && it.owner == device.id && it.archivedAt == null } >= CHANNEL_LIMIT) {
                throw Fail(409, "channel_limit", obj("limit" to CHANNEL_LIMIT))
            }
            val g = Group(hex(16), name, device.id)
            g.members[device.id] = Member(device.id, "account")
            groups[g.id] = g
            created["${device.id}/$requestId"] = g.id to name
            roster(g, "create", device.id)
            profile(device.id).selected = g.id
            state(g, device)
        }
        b.on("POST", "/chat/groups/delete") {
            val g = owned()
            if (g.archivedAt == null) throw Fail(409, "not_archived")
            g.deleted = true
            val p = profile(device.id)
            if (p.selected == g.id) p.selected = memberOf(device).firstOrNull()?.id
            obj("group" to g.id, "deleted" to true, "selected" to (p.selected ?: Omit), "memberships" to memberships(device))
        }
        b.on("POST", "/chat/groups/archive") {
            val g = owned()
            val archived = body.b("archived")
            if (!archived && g.archivedAt != null &&
                groups.values.count { !it.deleted && it.owner == device.id && it.archivedAt == null } >= CHANNEL_LIMIT
            ) throw Fail(409, "channel_limit", obj("limit" to CHANNEL_LIMIT))
            if (archived != (g.archivedAt != null)) g.archivedAt = if (archived) now() else null
            obj("group" to g.id, "archived" to archived, "archivedAt" to (g.archivedAt ?: Omit), "memberships" to memberships(device))
        }
        b.on("POST", "/chat/groups/hide") {
            val g = group()
            val hidden = body.b("hidden")
            val me = g.members.getValue(device.id)
            if (hidden && !me.hidden && memberOf(device).none { it !== g && !it.members.getValue(device.id).hidden }) {
                throw Fail(409, "last_visible")
            }
            me.hidden = hidden
            val p = profile(device.id)
            if (hidden && p.selected == g.id) p.selected = memberOf(device).firstOrNull { !it.members.getValue(device.id).hidden }?.id
            obj("group" to g.id, "hidden" to hidden, "selected" to (p.selected ?: Omit), "memberships" to memberships(device))
        }
        b.on("GET", "/chat/groups/visibility") { visibility(group(q("group"))) }
        b.on("POST", "/chat/groups/visibility") {
            val g = owned()
            body.so("expectedAccount")?.let { if (it != device.account.id) throw Fail(403, "account_required") }
            if (body.l("expectedRevision") != g.visibilityRevision) {
                throw Fail(409, "visibility_conflict", JsonObject(visibility(g) - "group"))
            }
            g.public = when (body.s("visibility")) { "public" -> true; "private" -> false; else -> throw Fail(400, "invalid_visibility") }
            g.visibilityRevision++
            visibility(g)
        }
        b.on("GET", "/chat/groups/public") {
            val text = q["q"].orEmpty().lowercase()
            val all = groups.values.filter { it.public && !it.deleted && it.archivedAt == null && it.name.orEmpty().lowercase().contains(text) }
                .sortedBy { it.id }.filter { g -> q["after"]?.let { g.id > it } ?: true }
            val page = all.take(PAGE)
            obj(
                "channels" to page.map {
                    obj("group" to it.id, "name" to (it.name ?: Omit), "ownerLabel" to (ownerLabel(it) ?: Omit),
                        "members" to it.members.size, "full" to (it.members.size >= MEMBER_LIMIT))
                },
                "next" to (if (all.size > PAGE) page.last().id else Omit),
            )
        }
        b.on("POST", "/chat/groups/join-public") {
            join(groups[body.s("group")]?.takeIf { it.public && !it.deleted } ?: throw Fail(404, "channel_unavailable"))
        }
        b.on("POST", "/chat/access") {
            val mode = body.s("mode")
            val allowed = body.a("allowed").map { it.str ?: throw Fail(400, "invalid_access") }
            if (mode !in setOf("ALL", "SELECTED") || mode == "ALL" && allowed.isNotEmpty() || allowed.toSet().size != allowed.size) {
                throw Fail(400, "invalid_access")
            }
            val p = profile(device.id)
            val sent = obj("mode" to mode, "allowed" to allowed.sorted(), "revision" to body.l("revision"))
            revised(p.access, sent, "revision", "access_conflict") { obj("current" to it) }.also { p.access = it }
        }
        b.on("POST", "/chat/me") {
            val p = profile(device.id)
            val sent = obj("camera" to body.b("camera"), "cameraRevision" to body.l("cameraRevision"))
            revised(p.camera, sent, "cameraRevision", "camera_conflict") { it }.also { p.camera = it }
        }
        b.on("POST", "/chat/phone") {
            val p = profile(device.id)
            body.so("name")?.let { p.phone = it.take(80) }
            p.model = body.so("model")?.take(80)
        }
        b.on("POST", "/chat/locale") { profile(device.id).tz = body.so("tz")?.take(64) }
        b.on("POST", "/calls/availability") { profile(device.id).blocked = body.so("blockedReason") }
        b.on("GET", "/chat/settings") { obj("shareRead" to profile(device.id).shareRead) }
        b.on("POST", "/chat/settings") {
            val p = profile(device.id)
            p.shareRead = body.b("shareRead")
            obj("shareRead" to p.shareRead)
        }
        b.on("GET", "/chat/reads") {
            val g = group(q("group"))
            obj("group" to g.id, "reads" to g.members.keys.map { d ->
                val through = g.reads[d]?.takeIf { profile(d).shareRead }
                obj("device" to d, "delivered" to maxOf(g.delivered[d] ?: 0L, through ?: 0L), "through" to (through ?: Omit))
            })
        }
        b.on("POST", "/chat/signal") {
            val g = group()
            g.signals += Triple(now(), device.id, obj("from" to device.id, "kind" to "typing"))
        }
        b.on("POST", "/chat/read") {
            val g = group()
            val through = body.l("through").coerceAtMost(g.head)
            if (through > (g.reads[device.id] ?: -1)) {
                g.reads[device.id] = through
                if (profile(device.id).shareRead) g.signals += Triple(now(), device.id, obj("from" to device.id, "kind" to "read", "through" to through))
            }
        }
    }

    companion object {
        const val MEMBER_LIMIT = 50
        const val CHANNEL_LIMIT = 20
        const val PAGE = 20
        const val DAY = 86_400_000L
    }
}
