/*
 * Holds this device's camera permissions as one AuthorityFacts snapshot, rebuilt from the database
 * and the camera-switch settings. Roster changes go through the CameraAccessCache and then
 * refresh, which reloads groups, members and accepted runs under a mutex and advances the facts
 * through CameraAuthorityPolicy. Switch changes and committed run acceptances update the facts in
 * place, without a database read. resolve and recheck always read the newest snapshot, and close
 * stops the settings observer.
 */
package video.pose.app.control

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.camera.CameraSwitchSettings
import video.pose.app.chat.ChatGroupState
import video.pose.app.interval.PoseV2Database
import video.pose.core.control.AcceptedRunKey
import video.pose.core.control.AuthorityFacts
import video.pose.core.control.CameraAuthorityPolicy
import video.pose.core.control.CameraContext
import video.pose.core.control.CameraOperation
import video.pose.core.control.CameraResolution
import video.pose.core.control.PairingFact
import video.pose.core.control.RosterMember
import video.pose.core.control.RosterSnapshot

/**
 * This device's camera authority over [CameraAuthorityDao]: the group rosters (kept by a
 * [CameraAccessCache]), the runs accepted here and the switches of [settings], snapshotted as the
 * [AuthorityFacts] that [CameraAuthorityPolicy] resolves against. Every change advances the facts
 * through [CameraAuthorityPolicy.advance], so permits granted before a revocation fail their recheck.
 */
class CameraAuthority internal constructor(
    internal val db: PoseV2Database,
    val owner: String,
    private val selfKeyFingerprint: String,
    internal val settings: CameraSwitchSettings,
    private val pairings: suspend () -> List<PairingFact> = ::emptyPairingFacts,
    internal val clock: () -> Long = CameraAuthorityClock,
    report: (String) -> Unit = {},
) {
    internal val dao: CameraAuthorityDao = db.cameraAuthorityDao()
    private val roster = CameraAccessCache(db, owner, clock, report)
    private val refreshLock = Mutex()
    // Starts at epoch 0 and not ready; only refresh replaces this placeholder, so until recover or
    // a roster call runs, the switch observer leaves it unchanged.
    private val facts = MutableStateFlow(
        AuthorityFacts(0, owner, selfKeyFingerprint, false, false, emptyMap(), emptyMap(), ready = false),
    )

    /** Issuer SPKI of each run accepted on this camera. */
    private val acceptedSpki = ConcurrentHashMap<AcceptedRunKey, String>()

    // While the facts are not ready, a switch change is dropped, because the first refresh reads
    // both switch values itself. Once ready, the new values go through advance, like roster
    // changes. The handle is kept so that close can stop it.
    private val switches = settings.observeSwitches {
        facts.update { before ->
            if (!before.ready) before
            else CameraAuthorityPolicy.advance(
                before,
                before.copy(
                    allowOthersAsCamera = settings.allowOthersAsCamera.value,
                    controlOtherCameras = settings.controlOtherCameras.value,
                ),
            )
        }
    }

    // acceptRoster's answer: Applied says whether the stored roster changed; NotMember comes from
    // a REVOKED adopt; Stale covers every other adopt outcome.
    sealed interface RosterOutcome {
        data class Applied(val changed: Boolean) : RosterOutcome
        data object NotMember : RosterOutcome
        data object Stale : RosterOutcome
        data class Invalid(val reason: String) : RosterOutcome
    }

    // Answers insertAcceptedRun: a new row, the same acceptance again, or a different row already
    // stored under that run.
    sealed interface Accepted {
        data object Recorded : Accepted
        data object Duplicate : Accepted
        data class Conflict(val stored: CameraRunAuthorityRow) : Accepted
    }

    sealed interface Freeze {
        data class Frozen(val context: CameraContext) : Freeze
        data class Duplicate(val context: CameraContext) : Freeze
        data class Conflict(val context: CameraContext) : Freeze
    }

    /** A memberships list as answered under [ticket]. */
    data class MembershipList(val ticket: Long, val groups: Set<String>)

    fun current(): AuthorityFacts = facts.value

    /** Loads the stored rosters and accepted runs; the facts are ready afterwards. */
    suspend fun recover() {
        roster.recover()
        refresh()
    }

    fun ticket(): Long = roster.ticket()

    // A state whose own device is not owner is rejected before the cache sees it. Every other call
    // ends with refresh, whatever the outcome, so the facts match what adopt left in storage.
    suspend fun acceptRoster(state: ChatGroupState, ticket: Long): RosterOutcome {
        if (state.me.device != owner) return RosterOutcome.Invalid("another device's roster")
        val outcome = when (roster.adopt(state, ticket)) {
            CameraRosterRefresher.Outcome.REFRESHED -> RosterOutcome.Applied(true)
            CameraRosterRefresher.Outcome.UNCHANGED -> RosterOutcome.Applied(false)
            CameraRosterRefresher.Outcome.REVOKED -> RosterOutcome.NotMember
            else -> RosterOutcome.Stale
        }
        refresh()
        return outcome
    }

    suspend fun retainOnly(groups: Set<String>, ticket: Long) {
        roster.retainOnly(groups, ticket)
        refresh()
    }

    suspend fun revoke(groups: Set<String>, ticket: Long, reason: String) {
        roster.revoke(groups, ticket, reason)
        refresh()
    }

    fun refreshedAt(): Map<String, Long> = roster.refreshedAt()

    fun asRosterCache(): CameraRosterCache = CameraAuthorityRosterCache(this)

    fun resolve(
        context: CameraContext,
        peer: String,
        operation: CameraOperation,
        authenticatedKeyFingerprint: String,
    ): CameraResolution = CameraAuthorityPolicy.resolve(current(), context, peer, operation, authenticatedKeyFingerprint)

    // Checks the permit against the current facts, so a permit granted before a later advance is
    // judged by the newer rosters and switches.
    fun recheck(permit: CameraResolution.Permit): CameraResolution =
        CameraAuthorityPolicy.recheck(current(), permit)

    /** The SPKI [device] holds in [groupId]'s current roster. */
    fun memberSpki(groupId: String, device: String): String? =
        current().groups[groupId]?.members?.get(device)?.publicSpki

    /** Every SPKI [device] holds across the current rosters. */
    fun memberKeys(device: String): Set<String> =
        current().groups.values.mapNotNullTo(HashSet()) { it.members[device]?.publicSpki }

    fun acceptedIssuerSpki(key: AcceptedRunKey): String? = acceptedSpki[key]

    /** Stores an accepted run's row; the same acceptance again is a duplicate, another one a conflict. */
    suspend fun insertAcceptedRun(row: CameraRunAuthorityRow): Accepted {
        // The lookup is keyed by owner, camera, session and run. When nothing is stored, the row
        // is inserted and the result is Recorded.
        val stored = dao.runAuthority(owner, row.cameraId, row.sessionId, row.runId)
            ?: return Accepted.Recorded.also { dao.insertRunAuthority(row) }
        // acceptedAtMs is ignored in the comparison. The same row with a later time is a
        // Duplicate; any other difference, such as another issuer, is a Conflict that carries the
        // stored row.
        return if (stored.copy(acceptedAtMs = row.acceptedAtMs) == row) Accepted.Duplicate else Accepted.Conflict(stored)
    }

    /** Makes a committed acceptance visible to [current] and [acceptedIssuerSpki]. */
    fun acceptedRunCommitted(row: CameraRunAuthorityRow) {
        val key = row.key()
        acceptedSpki[key] = row.issuerPublicSpki
        // Uses copy rather than advance, so adding an accepted run leaves the epoch unchanged.
        facts.update { it.copy(acceptedRuns = it.acceptedRuns + (key to row.issuerKeyFingerprint)) }
    }

    private fun CameraRunAuthorityRow.key() = AcceptedRunKey(cameraId, issuerDeviceId, sessionId, runId)

    /** Rebuilds the facts from storage and advances them past the ones they replace. */
    private suspend fun refresh() = refreshLock.withLock {
        val (groups, members, runs) = recoverSnapshot()
        runs.forEach { acceptedSpki[it.key()] = it.issuerPublicSpki }
        // Only active groups with no uncertain mark become rosters. Inactive or marked groups drop
        // out of the facts entirely, along with their members' keys.
        val rosters = groups.filter { it.active && it.uncertainMark == 0L }.associate { group ->
            group.groupId to RosterSnapshot(
                group.generation,
                members[group.groupId].orEmpty().associate {
                    it.device to RosterMember(it.device, it.role, it.publicSpki, it.cameraOk, it.cameraRevision)
                },
            )
        }
        // The epoch here is only a placeholder: advance or the first-refresh branch below sets the
        // real value.
        val next = AuthorityFacts(
            epoch = 0,
            self = owner,
            selfKeyFingerprint = selfKeyFingerprint,
            allowOthersAsCamera = settings.allowOthersAsCamera.value,
            controlOtherCameras = settings.controlOtherCameras.value,
            pairings = pairings().associateBy { it.peer },
            groups = rosters,
            acceptedRuns = runs.associate { it.key() to it.issuerKeyFingerprint },
        )
        // The first refresh replaces the not-ready placeholder with epoch 1. Later refreshes
        // advance from the previous facts, so permits checked by recheck see a newer state.
        facts.update { before ->
            if (before.ready) CameraAuthorityPolicy.advance(before, next) else next.copy(epoch = 1)
        }
    }

    // Closes only the settings observer; the facts and the roster cache remain readable
    // afterwards.
    fun close() = switches.close()
}
