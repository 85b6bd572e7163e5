/*
 * Keeps one Camera's journal in Room: a scoped load builds a CameraSnapshot, the caller's block
 * returns a changed snapshot, and persist writes only the difference, all in the same transaction.
 * Writes are append-only: keys never disappear, changed intervals and Camera state must raise
 * their revision, final command results and preview open content stay fixed, and a fact new to a
 * snapshot must be absent from the store, which catches a scope that failed to load it. Every row
 * decoder checks the stored JSON payload against the row's indexed columns. After commit, update
 * runs the admitted callback if persist inserted a new issuer admission epoch.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import kotlinx.serialization.json.Json
import video.pose.app.control.AdmissionFence
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraJournal
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CameraSettings
import video.pose.core.interval.CameraSettingsHistory
import video.pose.core.interval.CameraSnapshot
import video.pose.core.interval.CameraState
import video.pose.core.interval.CloseSession
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.OpenSession
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.RunKey
import video.pose.core.interval.SessionIds
import video.pose.core.interval.SetCameraSettings
import video.pose.core.interval.StopCamera
import video.pose.core.interval.WithdrawalNotConfirmed

/**
 * Room-backed journal of one Camera: scoped reads and checked, append-only writes, each inside
 * a single Room transaction.
 */
internal class RoomCameraJournal(
    private val db: PoseV2Database,
    private val cameraId: String,
    // Invoked after a committed update that recorded a new issuer admission.
    private val admitted: suspend () -> Unit = {},
    // When set, every new issuer admission must match the epoch this fence handed out.
    private val fence: AdmissionFence? = null,
    // Called inside the transaction for a new access-withdrawn refusal; false (or no callback)
    // refuses the write with WithdrawalNotConfirmed.
    private val confirmWithdrawal: (suspend (CommandRecord) -> Boolean)? = null
) : CameraJournal, CameraSettingsHistory {
    private val json: Json = JournalRowChecks.json
    // Getters, so each use asks the database for its DAO instead of holding one.
    private val dao get() = db.cameraJournalDao()
    private val previews get() = db.previewLeaseDao()

    /**
     * The newest accepted runless settings, after checking every stored runless settings row
     * against the Camera's revision and, when settings exist, that no settings command shares
     * an accepted revision.
     */
    override suspend fun latestAccepted(): CameraSettings = db.withTransaction {
        // A missing state row counts as revision 0, so any stored accepted settings row, which
        // needs a revision of at least 1, then fails the check below.
        val cameraRevision = dao.state(cameraId)?.let(::stateFromRow)?.revision ?: 0L
        var latest = CameraSettings.NONE
        // Keyset cursor over (sessionId, commandId): empty strings start before the first row, and
        // each full page moves the cursor to its last row.
        var afterSession = ""
        var afterCommand = ""
        while (true) {
            val page = dao.runlessCommandsAfter(cameraId, afterSession, afterCommand, SETTINGS_PAGE)
            for (row in page) {
                val record = commandFromRow(row)
                val command = record.command
                // Stop and session lifecycle commands are also runless but carry no settings; any
                // other command type here means a run-scoped command was stored without its run.
                if (command is StopCamera || command is OpenSession || command is CloseSession) continue
                if (command !is SetCameraSettings) error("a command with a run is stored without one")
                val result = record.result
                // Settings results must be durable and carry no interval revision.
                require(result.durable && result.intervalRevision == null) { "not a stored settings result" }
                when (result.disposition) {
                    CommandDisposition.ACCEPTED -> {
                        require(result.reason == null && result.cameraRevision in 1L..cameraRevision) {
                            "settings revision outside the Camera's history"
                        }
                        // Rows may arrive in any revision order; with accepted rows at revisions 3
                        // and 7, latest ends as revision 7 with that command's audioEnabled.
                        if (result.cameraRevision > latest.revision) {
                            latest = CameraSettings(result.cameraRevision, command.audioEnabled)
                        }
                    }
                    // A refusal must still name a revision the Camera has had.
                    CommandDisposition.REFUSED ->
                        require(result.reason?.isNotEmpty() == true && result.cameraRevision in 0L..cameraRevision) {
                            "not a stored settings refusal"
                        }
                    CommandDisposition.PENDING_TIME -> error("settings command is not final")
                }
            }
            // A short page is the last one; a page of exactly 128 rows triggers one more query,
            // which returns an empty page and stops.
            if (page.size < SETTINGS_PAGE) break
            afterSession = page.last().sessionId
            afterCommand = page.last().commandId
        }
        // Second scan, cursor (revision, sessionId, commandId) starting below every revision, over
        // the accepted runless rows the DAO reports as sharing a revision; none of them may be a
        // settings command.
        var afterRevision = Long.MIN_VALUE
        afterSession = ""
        afterCommand = ""
        // latest does not change inside this loop, so it is either skipped when no settings were
        // accepted or runs until a short page.
        while (latest != CameraSettings.NONE) {
            val page = dao.acceptedRunlessSharingRevisionAfter(cameraId, afterRevision, afterSession, afterCommand, SETTINGS_PAGE)
            for (row in page) {
                require(commandFromRow(row).command !is SetCameraSettings) { "two commands accepted at one settings revision" }
            }
            if (page.size < SETTINGS_PAGE) break
            afterRevision = page.last().cameraRevision
            afterSession = page.last().sessionId
            afterCommand = page.last().commandId
        }
        latest
    }

    // Unscoped read of everything in one transaction; without a state row the snapshot gets a
    // fresh CameraState for this Camera.
    override suspend fun read(): CameraSnapshot = db.withTransaction {
        CameraSnapshot(
            state = dao.state(cameraId)?.let(::stateFromRow) ?: CameraState(cameraId),
            intervals = dao.allIntervals(cameraId).map(::intervalFromRow).associateBy { it.key },
            commands = dao.allCommands(cameraId).map(::commandFromRow).associateBy { it.command.key() },
            sessionOwners = dao.allSessionOwners(cameraId).associate { it.sessionId to it.riderDeviceId },
            previews = previews.all(cameraId).map(::previewFromRow).associateBy { it.key }
        )
    }

    // Every mutation must name its scope.
    override suspend fun <T> update(
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>
    ): T = throw IllegalStateException("unscoped Camera mutation is forbidden")

    // The transaction makes every scoped query see the same committed state.
    override suspend fun read(scope: CameraJournalScope): CameraSnapshot = db.withTransaction {
        load(scope)
    }

    override suspend fun <T> update(
        scope: CameraJournalScope,
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>
    ): T {
        // Carried out of the transaction lambda; if block or persist throws, the transaction rolls
        // back, the exception propagates and admitted is not called.
        var admission = false
        val value = db.withTransaction {
            // The block sees only what the scope loaded, and persist compares against this same
            // snapshot to tell new facts from changed ones.
            val before = load(scope)
            val (after, value) = block(before)
            admission = persist(before, after)
            value
        }
        // Notified only once the transaction has committed.
        if (admission) admitted()
        return value
    }

    /** Reads exactly the local facts the scope names. */
    private suspend fun load(scope: CameraJournalScope): CameraSnapshot {
        val state = dao.state(cameraId)?.let(::stateFromRow) ?: CameraState(cameraId)
        // Keyed by RunKey, so an interval matched by several scope flags appears once, with its
        // latest decoded copy.
        val intervals = LinkedHashMap<RunKey, IntervalExecution>()
        fun addInterval(row: IntervalExecutionRow?) {
            if (row == null) return
            val execution = intervalFromRow(row)
            intervals[execution.key] = execution
        }
        if (scope.activeIntervals) {
            for (row in dao.activeIntervals(cameraId)) addInterval(row)
        }
        scope.runKey?.let { key ->
            addInterval(dao.interval(cameraId, key.sessionId, key.runId))
        }
        if (scope.pendingBoundaries) {
            for (row in dao.pendingBoundaries(cameraId)) addInterval(row)
        }
        if (scope.unsettledSegments) {
            val after = scope.unsettledAfter
            // Only one page of UNSETTLED_PAGE rows is read, after unsettledAfter when given or
            // from the start when null; later segments need a later cursor.
            for (row in dao.unsettledSegments(cameraId, after?.sessionId ?: "", after?.runId ?: "", UNSETTLED_PAGE)) {
                addInterval(row)
            }
        }
        val commands = LinkedHashMap<IntervalCommandKey, CommandRecord>()
        fun addCommand(row: IntervalCommandRow?) {
            if (row == null) return
            val record = commandFromRow(row)
            commands[record.command.key()] = record
        }
        // A null runId is stored in the run column as an empty string.
        scope.commandKey?.let { key ->
            addCommand(dao.command(cameraId, key.sessionId, key.runId ?: "", key.commandId))
        }
        if (scope.pendingTimeCommands) {
            for (row in dao.pendingTimeCommands(cameraId)) addCommand(row)
        }
        // Lifecycle records are keyed like any other command, so one already loaded by commandKey
        // is replaced by the same record.
        scope.sessionLifecycle?.let { sessionId ->
            for (record in sessionLifecycle(sessionId)) commands[record.command.key()] = record
        }
        // The only session owner loaded: the one of the scoped command's session.
        val sessionOwners = scope.commandKey?.sessionId?.let { sessionId ->
            dao.sessionOwner(cameraId, sessionId)?.let { mapOf(sessionId to it.riderDeviceId) }
        } ?: emptyMap()
        // Preview leases from the active set and the single scoped key merge by PreviewKey.
        val leases = LinkedHashMap<PreviewKey, PreviewLease>()
        if (scope.activePreviews) {
            for (lease in previews.active(cameraId).map(::previewFromRow)) leases[lease.key] = lease
        }
        scope.previewKey?.let { key ->
            previews.lease(cameraId, key.sessionId, key.previewId)?.let(::previewFromRow)?.let { leases[it.key] = it }
        }
        // Looks up an accepted epoch for each loaded interval and for the plan of each loaded
        // BeginInterval command; keys with no stored epoch are left out.
        val admissionEpoch = if (scope.admissionEpochs) {
            (intervals.keys + commands.values.mapNotNull { (it.command as? BeginInterval)?.plan?.key })
                .distinct()
                .mapNotNull { key ->
                    db.channelDao().admissionEpoch(cameraId, key.sessionId, key.runId)?.let { key to it.acceptedEpoch }
                }
                .toMap()
        } else emptyMap()
        return CameraSnapshot(
            state = state,
            intervals = intervals,
            commands = commands,
            sessionOwners = sessionOwners,
            previews = leases,
            admissionEpochs = admissionEpoch
        )
    }

    /**
     * Writes the difference between [before] and [after]. Facts may be added or advanced but
     * never removed; a fact new to the snapshot must also be absent from the store. Returns
     * whether a new issuer admission was recorded.
     */
    private suspend fun persist(before: CameraSnapshot, after: CameraSnapshot): Boolean {
        var admission = false
        require(after.state.cameraId == cameraId)
        // These containment checks keep the journal append-only: values may advance, but no key
        // present before the block may be missing after it.
        require(after.intervals.keys.containsAll(before.intervals.keys)) { "cannot delete cancellation protection" }
        require(after.commands.keys.containsAll(before.commands.keys)) { "cannot delete command results" }
        require(after.sessionOwners.keys.containsAll(before.sessionOwners.keys)) { "cannot delete session ownership" }
        require(after.previews.keys.containsAll(before.previews.keys)) { "cannot delete preview closure" }
        after.previews.forEach { (key, lease) ->
            require(lease.key == key && lease.cameraId == cameraId)
            val prior = before.previews[key]
            // An unchanged lease is skipped, so nothing is written for it.
            if (lease == prior) return@forEach
            if (prior == null) {
                // A new lease that already exists in the store means the scope did not load it,
                // and writing would overwrite stored content.
                require(previews.lease(cameraId, key.sessionId, key.previewId) == null) { "preview omitted from transaction scope" }
            } else require(
                lease.viewerDeviceId == prior.viewerDeviceId &&
                    lease.openWire == prior.openWire &&
                    lease.openCommandId == prior.openCommandId &&
                    lease.cameraBootId == prior.cameraBootId &&
                    lease.receiver == prior.receiver &&
                    lease.openedElapsedMs == prior.openedElapsedMs &&
                    lease.stopRevisionSeen == prior.stopRevisionSeen
            ) { "preview OPEN content changed" }
            // The state name is written as its own column so previewFromRow can cross-check it
            // against the payload.
            previews.upsert(PreviewLeaseRow(cameraId, key.sessionId, key.previewId, lease.state.name, json.encodeToString(PreviewLease.serializer(), lease)))
        }
        after.sessionOwners.forEach { (sessionId, owner) ->
            require(sessionId.isNotBlank() && owner.isNotBlank())
            val prior = before.sessionOwners[sessionId]
            if (prior != null) {
                require(prior == owner) { "session owner changed" }
                return@forEach
            }
            // As with leases, a new owner must not already be stored; an existing owner may only
            // be repeated unchanged.
            require(dao.sessionOwner(cameraId, sessionId) == null) { "session owner omitted from scope" }
            dao.insertSessionOwner(CameraSessionOwnerRow(cameraId, sessionId, owner))
        }
        if (after.state != before.state) {
            // Written only when the state changed, and then the revision must rise: 4 to 5 passes,
            // 4 to 4 with other changes fails.
            require(after.state.revision > before.state.revision) { "Camera revision must increase" }
            dao.upsertState(CameraStateRow(cameraId, after.state.revision, true, json.encodeToString(CameraState.serializer(), after.state)))
        }
        after.intervals.forEach { (key, item) ->
            require(item.key == key && item.cameraId == cameraId)
            val prior = before.intervals[key]
            if (item == prior) return@forEach
            if (prior == null) {
                require(dao.interval(cameraId, key.sessionId, key.runId) == null) { "interval omitted from transaction scope" }
            } else require(item.revision > prior.revision) { "interval revision must increase" }
            // Status, boundary and revision columns are written beside the payload for the DAO
            // queries and intervalFromRow's checks.
            dao.upsertInterval(IntervalExecutionRow(cameraId, key.sessionId, key.runId, item.status.name, item.boundaryPending, item.revision, true, json.encodeToString(IntervalExecution.serializer(), item)))
            // A newly admitted interval from another issuer records the issuer's withdrawal
            // epoch it was admitted under.
            val riderIssuer = item.plan.riderDeviceId
            // Only a newly added interval, issued by a device other than this Camera, and accepted
            // or pending time, records an admission epoch.
            if (prior == null && riderIssuer != cameraId &&
                (item.status == IntervalStatus.ACCEPTED || item.status == IntervalStatus.PENDING_TIME)
            ) {
                val row = db.channelDao().withdrawal(cameraId, riderIssuer)
                // With no withdrawal row for the issuer the epoch is 0.
                val kernelEpoch = row?.epoch ?: 0L
                if (fence != null) {
                    // With a fence, the epoch it handed out for this key must exist, equal the
                    // current epoch, and the issuer's withdrawal must not be ahead of its applied
                    // epoch; otherwise Fenced rolls back the whole update. Example: checked 2, now
                    // 3 is fenced.
                    val checked = fence.take(key)
                    if (checked == null || checked != kernelEpoch ||
                        (row != null && row.epoch > row.appliedEpoch)) throw AdmissionFence.Fenced(
                        "admission of ${key.runId} from $riderIssuer crossed a withdrawal (checked $checked, now $kernelEpoch)")
                }
                val inserted = db.channelDao().insertAdmissionEpoch(IssuerAdmissionEpochRow(cameraId,
                    key.sessionId, key.runId, riderIssuer, kernelEpoch))
                // A result of -1 counts as no new row, so admitted is not signalled for it.
                if (inserted != -1L) admission = true
            }
        }
        after.commands.forEach { (key, item) ->
            require(item.command.key() == key && item.command.cameraId == cameraId)
            // A present proof must be for this very command.
            val proofForThis = item.issuerProof?.canonicalCommand?.let { it == IntervalCommandWire.encode(item.command) } ?: true
            require(proofForThis) { "issuer proof is for another command" }
            val prior = before.commands[key]
            if (item == prior) return@forEach
            if (prior == null) {
                require(dao.command(cameraId, key.sessionId, key.runId ?: "", key.commandId) == null) { "command omitted from transaction scope" }
            } else {
                // Only a PENDING_TIME result may still change; the rest of the record is fixed.
                require(item.command == prior.command) { "immutable command content changed" }
                require(item.issuerProof == prior.issuerProof) { "immutable issuer proof changed" }
                require(item.admissionCameraRevision == prior.admissionCameraRevision) { "immutable admission revision changed" }
                // Only a pending-time result can be replaced: PENDING_TIME to ACCEPTED passes,
                // ACCEPTED to REFUSED fails.
                require(prior.result.disposition == CommandDisposition.PENDING_TIME) { "final command result changed" }
            }
            // A new access_withdrawn refusal is written only if confirmWithdrawal returns true
            // inside this transaction; the throw rolls back every write of the update.
            if (prior == null && item.result.disposition == CommandDisposition.REFUSED &&
                item.result.reason == "access_withdrawn"
            ) {
                val confirmed = confirmWithdrawal?.invoke(item) ?: false
                if (!confirmed) {
                    throw WithdrawalNotConfirmed("withdrawal of ${item.command.issuerDeviceId} " +
                        "not confirmed for ${key.commandId}")
                }
            }
            val priorObjectVersion = if (prior != null) {
                // prior came from this row in the same transaction, so the row is expected to
                // exist here.
                dao.command(cameraId, key.sessionId, key.runId ?: "", key.commandId)!!.objectRevision
            } else 0L
            // Guards the increment below against overflow.
            require(priorObjectVersion < Long.MAX_VALUE) { "command object version overflow" }
            // Unproven settings commands stay local.
            val replicate = !(item.command is SetCameraSettings && item.issuerProof == null)
            dao.upsertCommand(IntervalCommandRow(cameraId, key.sessionId, key.runId ?: "", key.commandId,
                priorObjectVersion + 1L, item.result.disposition.name, item.result.cameraRevision, replicate,
                json.encodeToString(CommandRecord.serializer(), item)))
        }
        return admission
    }

    /** The earliest accepted OpenSession and CloseSession among the session's runless commands. */
    private suspend fun sessionLifecycle(sessionId: String): List<CommandRecord> {
        // Accepted lifecycle revisions must fall within the Camera's current revision, 0 when no
        // state row exists.
        val revision = dao.state(cameraId)?.let(::stateFromRow)?.revision ?: 0L
        var open: CommandRecord? = null
        var close: CommandRecord? = null
        // Cursor over commandId only, since every row is in this one session.
        var after = ""
        do {
            val page = dao.runlessCommandsOfSession(cameraId, sessionId, after, SETTINGS_PAGE)
            for (row in page) {
                val record = commandFromRow(row)
                if (record.command !is OpenSession && record.command !is CloseSession) continue
                val result = record.result
                // A lifecycle command must come from the device the session id names as owner.
                require(SessionIds.ownerOf(sessionId) == record.command.issuerDeviceId)
                require(result.durable && result.intervalRevision == null)
                when (result.disposition) {
                    CommandDisposition.ACCEPTED -> {
                        val proposed = result.cameraRevision
                        require(result.reason == null && proposed in 1L..revision)
                        // An accepted lifecycle command may not share its Camera revision with
                        // another accepted runless command.
                        require(!dao.acceptedRunlessRevisionCollision(cameraId, proposed)) {
                            "lifecycle command shares its Camera revision"
                        }
                        when (record.command) {
                            is OpenSession -> if (open == null || proposed < open.result.cameraRevision) open = record
                            is CloseSession -> if (close == null || proposed < close.result.cameraRevision) close = record
                            else -> Unit
                        }
                    }
                    CommandDisposition.REFUSED ->
                        require(result.reason?.isNotEmpty() == true && result.cameraRevision in 0L..revision)
                    CommandDisposition.PENDING_TIME -> error("lifecycle command is not final")
                }
            }
            if (page.size < SETTINGS_PAGE) break
            after = page.last().commandId
        } while (true)
        // Returns at most two records, the open first; a session with neither returns an empty
        // list.
        return listOfNotNull(open, close)
    }

    private fun stateFromRow(row: CameraStateRow): CameraState =
        json.decodeFromString(CameraState.serializer(), row.payloadJson).also {
            // Payload and row must both name this Camera, and the revision column must match the
            // payload's revision.
            require(row.cameraId == cameraId && it.cameraId == cameraId && row.revision == it.revision)
        }

    private fun previewFromRow(row: PreviewLeaseRow): PreviewLease =
        json.decodeFromString(PreviewLease.serializer(), row.payloadJson).also {
            // Every indexed column must agree with the decoded payload, or the read fails.
            require(it.cameraId == cameraId && it.cameraId == row.cameraId && it.key.sessionId == row.sessionId && it.key.previewId == row.previewId && it.state.name == row.state) { "preview row does not match payload" }
        }

    private fun intervalFromRow(row: IntervalExecutionRow): IntervalExecution =
        json.decodeFromString(IntervalExecution.serializer(), row.payloadJson).also {
            // Interval and command rows share their consistency checks with JournalRowChecks;
            // commands also need a matching proof.
            require(JournalRowChecks.intervalMatches(cameraId, row, it))
        }

    private fun commandFromRow(row: IntervalCommandRow): CommandRecord =
        json.decodeFromString(CommandRecord.serializer(), row.payloadJson).also {
            require(JournalRowChecks.commandMatches(cameraId, row, it) && JournalRowChecks.proofMatches(it))
        }

    // Keeps a null runId as null; the DAO calls map it to an empty string.
    private fun IntervalCommand.key() = IntervalCommandKey(sessionId, runId, commandId)

    private companion object {
        // Page size for the settings scan, the shared-revision scan and the lifecycle scan.
        const val SETTINGS_PAGE = 128
        // Bounds the unsettled segments one scoped load reads.
        const val UNSETTLED_PAGE = 32
    }
}
