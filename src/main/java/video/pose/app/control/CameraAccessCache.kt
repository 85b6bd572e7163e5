package video.pose.app.control

import androidx.room.withTransaction
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.chat.CameraRosterSink
import video.pose.app.chat.ChatGroupState
import video.pose.app.interval.PoseV2Database

/**
 * Device-scoped cache of camera-access rosters for [owner]. Storage in [db]
 * is the authority; [snapshots] publishes an in-memory projection of it that
 * is rebuilt after every committed write, so the read path never touches
 * storage.
 */
internal class CameraAccessCache(
    private val db: PoseV2Database,
    private val owner: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val report: (String) -> Unit = {},
) : CameraRosterSink, CameraRosterCache {

    // The projection is empty and unloaded until the first recover or write.
    private val published = MutableStateFlow(Snapshot(emptyMap(), false))
    val snapshots: StateFlow<Snapshot> = published

    /**
     * In-memory snapshot of the committed channels, keyed by group. [loaded]
     * is true once the channels were rebuilt from storage.
     */
    data class Snapshot(
        val channels: Map<String, CachedChannel>,
        val loaded: Boolean,
    ) {
        val groups: Set<String> get() = channels.keys
        fun rosterOf(group: String): CachedChannel? = channels[group]
        fun refreshedAt(group: String): Long? = channels[group]?.refreshedAtMs
    }

    fun snapshot(): Snapshot = published.value

    /** Whether [camera] allows this owner, judged by [CameraAccessRules] over
     *  the published channels. */
    fun allowsMe(camera: String): Boolean =
        CameraAccessRules.allowsMe(owner, camera, published.value.channels.values)

    private data class Staleness(
        val principal: Long = 0L,
        val groupTicket: Map<String, Long> = emptyMap(),
        val lists: List<Pair<Long, Set<String>>> = emptyList(),
        val listFloor: Long = 0L,
    ) {
        /** True if [ticket] is not newer than the principal, the group's ticket
         *  or the list floor, or if a newer memberships list left [group] out. */
        fun stale(group: String, ticket: Long): Boolean {
            if (ticket <= principal) return true
            if (ticket <= (groupTicket[group] ?: 0L)) return true
            if (ticket <= listFloor) return true
            // A memberships list taken later than this ticket and omitting the group means the
            // answer predates the departure, so it is refused.
            return lists.any { (listTicket, listed) -> listTicket > ticket && group !in listed }
        }

        /** Records a memberships list under [ticket], keeping only the newest
         *  [MAX_LISTS]; the tickets of dropped lists raise the list floor. */
        fun withList(ticket: Long, groups: Set<String>): Staleness {
            // Re-recording a list under the same ticket replaces it rather than duplicating it.
            val recorded = (lists.filterNot { it.first == ticket } + (ticket to groups))
                .sortedBy { it.first }
            val kept = recorded.takeLast(MAX_LISTS)
            // For example, with nine lists holding tickets 1 to 9, tickets 2 to 9 are kept and the
            // floor rises to 1. Any later answer with ticket 1 or lower is then stale, since the
            // list that could have judged it is gone.
            val aged = recorded.dropLast(MAX_LISTS).maxOfOrNull { it.first } ?: listFloor
            return copy(lists = kept, listFloor = maxOf(listFloor, aged))
        }
    }

    private class Write(var next: Staleness)

    private val writer = Mutex()
    private val tickets = AtomicLong(0)
    private var staleness = Staleness()

    /** Next ticket for comparing against the staleness gates. */
    override fun ticket(): Long = tickets.incrementAndGet()

    /** Rebuilds the memory channels from storage under the writer mutex. */
    suspend fun recover() = writer.withLock { publishMemory() }

    /** Publish a fresh memory snapshot for this owner. Storage is the authority;
     *  the map is a projection of it. */
    private suspend fun publishMemory() {
        val channels = db.withTransaction { CameraAccessFacts.channels(db, owner) }
        published.value = Snapshot(channels.associateBy { it.groupId }, true)
    }

    override suspend fun membershipsAnswer(groups: Set<String>, ticket: Long) =
        retainOnly(groups, ticket)

    override suspend fun groupAnswer(state: ChatGroupState, ticket: Long) {
        adopt(state, ticket)
    }

    /**
     * Applies a signed group snapshot for this owner. It is refused when it is
     * for another device, stale, or of an older generation; it revokes when the
     * owner is no longer a member; otherwise it replaces the stored roster and
     * records the snapshot's memberships list.
     */
    override suspend fun adopt(
        state: ChatGroupState,
        ticket: Long,
    ): CameraRosterRefresher.Outcome {
        // This check needs no storage, so a snapshot for another device is refused without taking
        // the mutex.
        if (state.me.device != owner) return CameraRosterRefresher.Outcome.REFUSED
        return write { w ->
            if (w.next.stale(state.group, ticket)) return@write CameraRosterRefresher.Outcome.REFUSED
            val dao = db.cameraAuthorityDao()
            val prior = dao.rosterGroup(owner, state.group)
            // An equal generation is accepted and replaces the stored roster.
            if (prior != null && state.generation < prior.generation) {
                return@write CameraRosterRefresher.Outcome.REFUSED
            }
            // The ticket is recorded before the membership test, so an older answer is refused
            // after a revocation as well.
            w.next = w.next.copy(groupTicket = w.next.groupTicket + (state.group to ticket))
            val members = state.members
                .filter { it.device.isNotBlank() }
            if (members.none { it.device == owner }) {
                // No longer a member of the group: revoked, then forgotten.
                depart(setOf(state.group))
                return@write CameraRosterRefresher.Outcome.REVOKED
            }
            val rows = members.map { member ->
                val access = member.cameraAccess
                CameraRosterMemberRow(
                    owner, state.group, member.device, member.role, member.publicSpki,
                    cameraOk = member.cameraOk ?: false,
                    cameraRevision = member.cameraRevision ?: 0L,
                    accessMode = access?.mode,
                    accessAllowedJson = access?.let { CameraAccessRules.encodeAllowed(it.allowed) },
                    accessRevision = access?.revision,
                )
            }.sortedBy { it.device }
            // An inactive or uncertain prior roster always counts as changed, so reactivation
            // advances the epoch. Both sides are in device order, so the order of state.members
            // does not matter.
            val unchanged = prior != null && prior.active && prior.uncertainMark == 0L &&
                dao.rosterMembers(owner, state.group).sortedBy { it.device } == rows
            val group = CameraRosterGroupRow(
                owner = owner,
                groupId = state.group,
                generation = state.generation,
                rosterAt = state.rosterAt,
                refreshedAtMs = clock(),
                // The epoch moves only when the stored roster changed.
                authorityEpoch = (prior?.authorityEpoch ?: 0L) + if (unchanged) 0L else 1L,
                active = true,
                uncertainMark = 0,
            )
            dao.putRosterGroup(group)
            dao.deleteRosterMembers(owner, state.group)
            dao.insertRosterMembers(rows)
            // The adopted group is added so that its own memberships list cannot depart it.
            val listed = (state.memberships.map { it.group }.toSet() + state.group)
            recordList(w, listed, ticket)
            if (unchanged) CameraRosterRefresher.Outcome.UNCHANGED else CameraRosterRefresher.Outcome.REFRESHED
        }
    }

    /**
     * Authoritative membership replacement: an active group missing from
     * [groups] is departed unless a newer ticket already holds it.
     */
    override suspend fun retainOnly(groups: Set<String>, ticket: Long) = write { w ->
        recordList(w, groups, ticket)
    }

    /** Departs from each of [groups] whose recorded ticket is not newer than
     *  [ticket]. */
    override suspend fun revoke(
        groups: Set<String>,
        ticket: Long,
        reason: String,
    ) = write { w ->
        if (ticket <= w.next.principal) return@write
        // An equal ticket still takes effect. A group stamped by a newer ticket is left alone.
        val effective = groups.filterTo(HashSet()) { (w.next.groupTicket[it] ?: 0L) <= ticket }
        w.next = w.next.copy(groupTicket = w.next.groupTicket + effective.associateWith { ticket })
        // Counts only; the group ids are not reported.
        report("event=camera-access departure groups=${effective.size} reason=$reason")
        depart(effective)
    }

    /**
     * The account may have changed: raises the principal floor under the writer
     * mutex, so every ticket taken before now is stale.
     */
    suspend fun accountChanged() = writer.withLock {
        // This runs under the writer mutex, so an in-flight write cannot afterwards overwrite the
        // raised principal with its older copy. The new principal is itself a fresh ticket, so
        // every ticket issued before it compares as stale.
        staleness = staleness.copy(principal = tickets.incrementAndGet())
    }

    /** Group -> last refresh time of the published channels. */
    override fun refreshedAt(): Map<String, Long> =
        published.value.channels.mapValues { it.value.refreshedAtMs }

    /** Records a memberships list and departs from the active groups it omits,
     *  unless a newer ticket holds them. Runs inside the write transaction. */
    private suspend fun recordList(
        w: Write, listed: Set<String>, ticket: Long,
    ) {
        // A list no newer than the principal or the floor could only undo later facts, so it is
        // ignored.
        if (ticket <= w.next.principal || ticket <= w.next.listFloor) return
        w.next = w.next.withList(ticket, listed)
        val dao = db.cameraAuthorityDao()
        val withdrawn = dao.rosterGroups(owner).filter {
            it.active && it.groupId !in listed && (w.next.groupTicket[it.groupId] ?: 0L) <= ticket
        }
        // Stamping the withdrawn groups with this ticket makes an older group answer for them
        // stale afterwards.
        w.next = w.next.copy(groupTicket = w.next.groupTicket + withdrawn.associate { it.groupId to ticket })
        depart(withdrawn.mapTo(HashSet()) { it.groupId })
    }

    /** Deactivates each group, advancing its authority epoch once, and deletes
     *  its stored roster members. */
    private suspend fun depart(groups: Set<String>) {
        val dao = db.cameraAuthorityDao()
        for (g in groups) {
            // Members are deleted even when no group row is stored.
            dao.rosterGroup(owner, g)?.let {
                dao.putRosterGroup(it.copy(authorityEpoch = it.authorityEpoch + 1, active = false))
            }
            dao.deleteRosterMembers(owner, g)
        }
    }

    /** Serialize a writer under the mutex: [block] runs in one transaction, then
     *  its staleness is kept and the memory channels are rebuilt from storage
     *  before the mutex is released. */
    private suspend fun <T> write(block: suspend (Write) -> T): T = writer.withLock {
        // The block works on a copy of the staleness gates. They replace the committed gates only
        // after the transaction returns. If the block throws, the rollback also discards every
        // ticket it recorded, so memory and storage stay in step.
        val w = Write(staleness)
        val result = db.withTransaction { block(w) }
        staleness = w.next
        // Publishing before the mutex is released means snapshots appear in commit order, and a
        // reader never sees a roster that storage lacks.
        publishMemory()
        result
    }

    private companion object {
        const val MAX_LISTS = 8
    }
}
