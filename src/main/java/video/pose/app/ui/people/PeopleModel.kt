package video.pose.app.ui.people

import video.pose.app.album.PhoneIdentity
import video.pose.app.ui.PhoneNames
import video.pose.app.ui.PhoneTitles
import video.pose.app.ui.home.Link
import video.pose.app.ui.home.PhoneRow
import video.pose.app.ui.talk.PeerRoute
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkRole
import java.util.TimeZone

/** How long after the last sign of life a peer still counts as reachable over the internet. */
internal const val ONLINE_WINDOW_MS = 6 * 60_000L

/** Allowance decision for ONE member. Returns (everyone, allowed). */
fun setMemberAllowed(
    access: CameraAccess,
    allMembers: List<String>,
    id: String,
    allowedNow: Boolean,
): Pair<Boolean, Set<String>> {
    // Everyone on plus turning one member off stores every current member except id, with
    // duplicates collapsed and order kept; while everyone is on the allowed set stays empty.
    return when {
        access.everyone && !allowedNow -> false to allMembers.filterTo(LinkedHashSet()) { it != id }
        access.everyone -> true to emptySet()
        allowedNow -> false to (access.allowed + id)
        else -> false to (access.allowed - id)
    }
}

/** Allowance decision for Everyone. Turning it off after everyone was allowed materializes the
 *  current membership; otherwise the existing allowed set is kept. */
fun setEveryone(
    access: CameraAccess,
    allMembers: List<String>,
    everyone: Boolean,
): Pair<Boolean, Set<String>> =
    when {
        // With everyone on, the stored allowed set is always empty.
        everyone -> true to emptySet()
        // Turning everyone off keeps every current member allowed, so switching it off revokes
        // nobody.
        access.everyone -> false to allMembers.toSet()
        else -> false to access.allowed
    }

/**
 * Blank ids are dropped, and self is excluded even when it appears in shown.
 */
fun selectableDeviceIds(
    rosters: Collection<Collection<String>>,
    self: String,
    shown: Collection<String> = emptyList(),
): Set<String> = rosters.asSequence()
    .flatten()
    .filter(String::isNotBlank)
    .plus(shown.asSequence().filter(String::isNotBlank))
    .filter { it != self }
    .toSet()

fun accessChoices(
    ids: Collection<String>,
    people: List<PersonRow>,
    talk: TalkModel,
    published: Map<String, String> = emptyMap(),
): List<AccessChoice> {
    val listed = people.associateBy { it.id }
    return ids.map { id ->
        val member = talk.members.firstOrNull { it.device == id }
        // Name precedence: talk person, then the listed row name, then a title built from the
        // published or roster name.
        val name = member?.person?.takeIf(String::isNotBlank) ?: listed[id]?.name?.takeIf(String::isNotBlank) ?: PhoneTitles.memberName(id, null, published[id] ?: member?.rosterName)
        AccessChoice(id, name)
    }.sortedWith(compareBy({ it.name }, { it.id }))
}

/** Applies one edit-sheet interaction to the member set. */
fun applyAccessEdit(
    access: CameraAccess,
    allMembers: List<String>,
    edit: CameraAccessEdit,
): CameraAccess {
    val (everyone, allowed) = when (edit) {
        is CameraAccessEdit.Member -> setMemberAllowed(access, allMembers, edit.id, edit.allowed)
        is CameraAccessEdit.Everyone -> setEveryone(access, allMembers, edit.everyone)
    }
    return CameraAccess(everyone, allowed)
}

/**
 * Builds the People rows from the known phones and the live talk model. Every phone, every
 * talk member and this phone (when [TalkModel.selfId] is not blank) get one row. Titles are
 * disambiguated, then rows sort self first, reachable next, then account phones, then name.
 */
fun peopleRows(
    phones: List<PhoneRow>,
    talk: TalkModel,
    identities: Map<String, PhoneIdentity> = emptyMap(),
    accountBound: Boolean = false,
    cameraAccess: CameraAccess? = null,
    allowsMe: (phoneId: String) -> Boolean = { true },
    retiring: Set<String> = emptySet(),
    /** Published names by device id. */
    published: Map<String, String> = emptyMap(),
    /** Devices whose roster lists cameras. */
    rosterCameras: Set<String> = emptySet(),
): List<PersonRow> {
    // If two entries share a device or id, associateBy keeps the last one.
    val room = talk.members.associateBy { it.device }
    val known = phones.associateBy { it.id }
    // A phone that is also a talk member or this phone still yields a single row.
    val ids = buildSet {
        phones.forEach { add(it.id) }
        talk.members.forEach { add(it.device) }
        if (talk.selfId.isNotBlank()) add(talk.selfId)
    }
    val callerIsMember = talk.members.any { it.self }
    // Titles are disambiguated before sorting, so the name order uses the final titles.
    return ids.map { id ->
        val p = known[id]
        val member = room[id]
        // A row is self either by the talk's self id or by a SELF link, even with a blank self id.
        val self = id == talk.selfId || p?.link == Link.SELF
        val trusted = p?.locallyTrusted == true
        // This phone's account flag comes from accountBound, not from its phone row.
        val account = if (self) accountBound else p?.accountPaired == true
        // Reachable needs a locally trusted phone row; a talk member with no phone row is never
        // reachable.
        val reachable = trusted && p?.link in setOf(Link.SELF, Link.LOCAL, Link.PAIRED, Link.ACCOUNT)
        val live = member != null
        val invited = member?.role == TalkRole.INVITED
        val signal = identities[id]
        // The published name wins over the roster name; both beat local link metadata.
        val published = (published[id] ?: member?.rosterName)?.takeIf(String::isNotBlank)
        val name = PhoneTitles.memberName(id, member?.person, published ?: p?.name)
        val defaultName = published ?: PhoneNames.of(id)
        val custom = member?.personName.takeUnless(String?::isNullOrBlank)
        val color = p?.colorKey ?: signal?.color
        val icon = p?.iconKey ?: signal?.icon
        val roster = id in rosterCameras
        val nearby = member != null && id in talk.nearbyDevices
        val routes = if (self) emptySet() else talk.localRoutes[id] ?: emptySet()
        val seenAtMs = talk.seenAtMs?.get(id)
        // True when the map holds the key, even with a null value.
        val seenKnown = !self && talk.seenAtMs?.containsKey(id) == true
        val reachableOutside = reachable && !self && !live
        val listed = p != null
        val reachablePeer = reachable && !self
        val canInvite = reachable && !self && !live && callerIsMember
        // Members with the account role are removable only by the channel owner.
        val canRemove = member != null && member.canRemove && (member.role != TalkRole.ACCOUNT || talk.channelOwner)
        val accountPeer = account && !self && p?.accountPaired == true
        val selfInvited = self && invited
        // Null unless access is given and a member caller looks at a live peer other than itself.
        val allowedForMe = if (cameraAccess == null) null else if (callerIsMember && live && !self) cameraAccess.allows(id) else null
        val sharesWithMe = self || allowsMe(id)
        val linking = !self && p?.link in setOf(Link.ACCOUNT_PENDING, Link.FINISHING_PAIRING, Link.WAITING_SIGN_IN)
        val retiringPeer = !self && id in retiring
        PersonRow(
            id, name, defaultName, custom, color, icon,
            self, account, reachable, roster, live, nearby, routes, seenAtMs, seenKnown,
            talk.local[id], invited, reachableOutside, listed, reachablePeer, canInvite, canRemove,
            accountPeer, selfInvited, allowedForMe, sharesWithMe, linking, retiringPeer,
        )
    }.let { rows ->
        PhoneTitles.disambiguated(rows, PersonRow::id, PersonRow::name) { row, title -> row.copy(name = title) }
    }.sortedWith(compareBy<PersonRow> { !it.self }.thenBy { !it.talk }.thenBy { !it.account }.thenBy { it.name })
}

/** The rows of people in the talk, plus this phone. */
fun memberRows(rows: List<PersonRow>): List<PersonRow> {
    return rows.filter { it.talk || it.self }
}

/** Resolves the row to edit for [id] and its default name: the phone row if known, else one
 *  built from the person row. Null when neither lists it. */
fun identityEditorRow(id: String, phones: List<PhoneRow>, people: List<PersonRow>): Pair<PhoneRow, String>? {
    // A known phone row wins; its default name comes from the person row, else from PhoneNames.
    phones.firstOrNull { it.id == id }?.let { return it to (people.firstOrNull { row -> row.id == id }?.defaultName ?: PhoneNames.of(id)) }
    return people.firstOrNull { it.id == id }?.let { p ->
        PhoneRow(p.id, p.name, null, false, false, Link.UNKNOWN, colorKey = p.colorKey, iconKey = p.iconKey) to p.defaultName
    }
}

/** Presence of a row; null for this phone and for peers with no route and no known sighting. */
fun presenceOf(row: PersonRow, nowMs: Long): Presence? = presenceOf(row.self, row.localRoutes, row.seenAtMs, row.seenKnown, nowMs)

fun presenceOf(self: Boolean, localRoutes: Set<PeerRoute>, seenAtMs: Long?, seenKnown: Boolean, nowMs: Long): Presence? {
    if (self) return null
    // Strict bound: a sighting exactly 6 minutes old no longer counts, and a future timestamp
    // counts as online.
    val cloud = seenAtMs != null && nowMs - seenAtMs < ONLINE_WINDOW_MS
    // Local routes count as they are; the internet route counts while the cloud sighting is recent.
    val routes = PeerRoute.entries.filter { it in localRoutes || (it == PeerRoute.INTERNET && cloud) }
    // A known sighting with no route gives an offline Presence rather than null.
    if (routes.isEmpty() && !seenKnown) return null
    return Presence(routes.isNotEmpty(), routes, seenAtMs, cloud)
}

/** The next wall-clock instant at which a recent cloud sighting stops counting as online. */
fun nextPresenceFlip(rows: List<PersonRow>, nowMs: Long): Long? = rows
    .mapNotNull { row -> row.seenAtMs.takeUnless { row.self }?.plus(ONLINE_WINDOW_MS)?.takeIf { it > nowMs } }
    .minOrNull()

/** The next wall-clock instant at which a last-seen label changes: per minute within the first
 *  hour, per hour within the first day, and never after that. */
fun nextLastSeenTick(rows: List<PersonRow>, nowMs: Long): Long? = rows
    .filterNot(PersonRow::self)
    .mapNotNull { row ->
        val seen = row.seenAtMs ?: return@mapNotNull null
        val age = (nowMs - seen).coerceAtLeast(0L)
        // Inside the online window there is no label tick; nextPresenceFlip covers that instant.
        if (age < ONLINE_WINDOW_MS) null else when {
            // Steps from the sighting, not the wall clock: seen 0, now 450000 gives 7 + 1 minutes,
            // so 480000.
            age < 3_600_000L -> seen + ((age / 60_000L + 1) * 60_000L)
            age < 86_400_000L -> seen + ((age / 3_600_000L + 1) * 3_600_000L)
            else -> null
        }
    }
    .minOrNull()

/** The next minute tick, needed only when some row shows a local clock. */
fun nextLocalMinute(rows: List<PersonRow>, nowMs: Long): Long? =
    rows.takeIf { it.any { row -> row.local?.tz != null } }?.let { LocalTime.nextMinute(nowMs) }

/** Buckets how long ago a peer was last seen: minutes within the first hour, then hours on the
 *  same local day, then yesterday or a date. Future timestamps count as one minute ago. */
fun lastSeenBucket(seenAtMs: Long, nowMs: Long, zone: TimeZone = TimeZone.getDefault()): LastSeen {
    val age = (nowMs - seenAtMs).coerceAtLeast(0L)
    // Under a minute, or a future timestamp, reads as one minute.
    if (age < 3_600_000L) return LastSeen(LastSeenUnit.MINUTES, (age / 60_000L).toInt().coerceAtLeast(1))
    val today = nowMs.localDay(zone) - seenAtMs.localDay(zone)
    // Crossing local midnight gives YESTERDAY for one day and DATE for more. Seen 23:30 and now
    // 00:45 gives age 75 minutes and YESTERDAY.
    return if (today > 0 && (age >= 86_400_000L || today >= 1)) if (today == 1L) LastSeen(LastSeenUnit.YESTERDAY) else LastSeen(LastSeenUnit.DATE)
    else LastSeen(LastSeenUnit.HOURS, (age / 3_600_000L).toInt().coerceAtLeast(1))
}
/**
 * Adding the zone offset splits days at local midnight, and floorDiv rounds instants before 1970
 * down.
 */
private fun Long.localDay(zone: TimeZone): Long = Math.floorDiv(this + zone.getOffset(this), 86_400_000L)

/** Splits People into online-or-unknown rows and known offline rows. Nobody seen yet stays in
 *  the first list. */
fun splitOffline(rows: List<PersonRow>, presence: (PersonRow) -> Presence?): Pair<List<PersonRow>, List<PersonRow>> =
    rows.partition { presence(it)?.online != false }
