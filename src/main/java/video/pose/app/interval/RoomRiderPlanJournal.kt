/*
 * Stores Rider plan records as JSON rows through a Room DAO and allows reads or changes only
 * within a scope made of one run key plus its overlap target cameras. Each scoped update runs in
 * one database transaction. First, load collects the run's own row and the latest row for each
 * target camera. The caller's block then returns a new snapshot, and every plan in it is checked
 * against the loaded view before rows are inserted or updated. New plans produce BEGIN delivery
 * intents and first-END updates produce END intents, and all of them go to the delivery ledger in
 * one call before the transaction ends.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import video.pose.app.album.RecordDestination
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.album.review.ReviewRecordingAllocation
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderPlanJournal
import video.pose.core.interval.RiderPlanRecord
import video.pose.core.interval.RiderPlanScope
import video.pose.core.interval.RiderPlanSnapshot
import video.pose.core.interval.RunKey
import video.pose.core.interval.key

/** Durable Rider plan ledger limited to one caller-declared overlap scope. */
internal class RoomRiderPlanJournal(
    private val db: PoseV2Database,
    private val riderDeviceId: String,
    private val issuerPublicSpki: ByteArray? = null,
    private val reviewCreation: ReviewCreationPort? = null,
    private val selectedChannel: () -> String? = {null},
    private val selectedDestination: (String?) -> video.pose.app.album.RecordDestination = {video.pose.app.album.RecordDestination()},
) : RiderPlanJournal {
    // The ledger uses the same database, and update calls it inside its own transaction block.
    private val ledger = RoomRiderDeliveryLedger(db)
    // These settings write every field into payloadJson, including defaults and nulls.
    private val json = Json { encodeDefaults = true; explicitNulls = true }
    // A getter, so the DAO is fetched from the database on each access.
    private val dao get() = db.riderPlanDao()

    // recordFromRow throws on any row whose columns disagree with its payload, so one bad row
    // fails the whole read.
    override suspend fun read(): RiderPlanSnapshot = db.withTransaction {
        RiderPlanSnapshot(dao.allPlans(riderDeviceId).map(::recordFromRow).associateBy { it.plan.key })
    }

    // Each record is paired with its localOrder, so a caller can pass the last one back as
    // afterOrder to get the next page.
    suspend fun recordsAfter(afterOrder: Long, limit: Int = 128): List<Pair<Long, RiderPlanRecord>> = db.withTransaction {
        // For example, limit 0 or 129, or afterOrder -1, throws IllegalArgumentException.
        require(afterOrder >= 0L && limit in 1..128)
        dao.plansAfter(riderDeviceId, afterOrder, limit).map { it.localOrder to recordFromRow(it) }
    }

    // Always throws, so every mutation has to go through the scoped overload below.
    override suspend fun <T> update(block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>): T = error("unscoped Rider mutation is forbidden")

    override suspend fun read(scope: RiderPlanScope): RiderPlanSnapshot = db.withTransaction { load(scope).snapshot }

    override suspend fun <T> update(scope: RiderPlanScope, block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>): T = db.withTransaction {
        val before = load(scope)
        // The block is a plain function and runs inside the transaction on the loaded view.
        val (after, result) = block(before.snapshot)
        // Only plans that were loaded can be detected as removed; rows outside the scope never
        // appear in before.
        require(after.plans.keys.containsAll(before.snapshot.plans.keys)) { "cannot delete plans" }
        // Both the frozen-plan target set and latest-per-camera anti-overlap for every
        // target are bound before mutation; this new row is still absent from that view.
        val newKeys = after.plans.keys - before.snapshot.plans.keys
        require(newKeys.all { it == scope.runKey }) { "new plan outside transaction scope" }
        val newIntents = mutableListOf<RiderDeliveryIntent>()
        after.plans.forEach { (key, record) ->
            require(key == record.plan.key && record.plan.riderDeviceId == riderDeviceId)
            // With an issuer key, each BEGIN and END command in every plan must equal its verified
            // proof, including unchanged plans; getValue throws if a proof is missing.
            issuerPublicSpki?.also { spki -> record.beginCommands.forEach { (commandHash, command) -> require(record.beginProofs.getValue(commandHash).verifiedCommand(spki) == command) { "invalid BEGIN proof" } }; record.endCommands.forEach { (commandHash, command) -> require(record.endProofs.getValue(commandHash).verifiedCommand(spki) == command) { "invalid END proof" } } }
            val previous = before.snapshot.plans[key]
            // A record equal to its loaded one writes nothing.
            if (record != previous) {
                if (previous == null) {
                    require(key == scope.runKey && record.plan.targetCameraIds == scope.overlapTargets)
                    // Checks the database again for an existing row with the scope's run key,
                    // which load would have picked up.
                    require(dao.plan(key.sessionId, key.runId) == null) { "plan omitted from transaction scope" }
                    // A new plan must start at revision 1, with no early end and no END commands.
                    require(record.plan.revision == 1L && record.plan.earlyEnd == null && record.endCommands.isEmpty())
                    // load sets session only when an issuer key exists and the scope has targets,
                    // so other scopes cannot create plans.
                    val session = requireNotNull(before.snapshot.session) { "session_not_open" }
                    require(!session.closed) { "session_closed" }; require(session.targets.containsAll(record.plan.targetCameraIds)) { "targets outside frozen session" }
                    // A failing channel or destination lookup falls back to null or a default
                    // RecordDestination, so the insert still goes ahead.
                    val channel = try { selectedChannel() } catch (e: Exception) { null }
                    val destination = try { selectedDestination(channel) } catch (e: Exception) { RecordDestination() }
                    val insertRow = row(record).copy(channelId = channel, folderId = destination.folderId, saveToDemo = destination.demo)
                    dao.insertPlan(insertRow)
                    // Review creation is best effort; only cancellation is propagated.
                    reviewCreation?.let { port ->
                        try {
                            // This runs only when the coroutine context carries a
                            // ReviewRecordingAllocation.
                            coroutineContext[ReviewRecordingAllocation.Key]?.let { port.firstRecording(record, it) }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                        }
                    }
                    // One target row is written per camera, all under the plan's session and run
                    // ids.
                    record.plan.targetCameraIds.forEach { dao.insertTarget(RiderPlanTargetRow(key.sessionId, key.runId, it)) }
                    record.beginCommands.forEach { (commandHash, command) -> newIntents += RiderDeliveryIntent(command.key, commandHash, record.beginProofs.getValue(commandHash)) }
                } else {
                    // Rows loaded as the latest for some camera are read-only; only the scope's
                    // run may change.
                    require(key == scope.runKey) { "other plan changed while checking overlap" }
                    require(record.plan.sameFrozenContent(previous.plan)) { "immutable plan content changed" }
                    require(record.plan.revision > previous.plan.revision) { "plan revision must increase" }
                    // Together with the empty-END checks below, a plan can change at most once,
                    // from no END to its first END.
                    require(previous.plan.earlyEnd == null && record.plan.earlyEnd != null) {
                        "only a first END may update a plan"
                    }
                    require(record.beginCommands == previous.beginCommands) { "BEGIN identities changed" }
                    require(record.beginProofs == previous.beginProofs) { "BEGIN issuer proofs changed" }
                    require(previous.endCommands.isEmpty() && record.endCommands.isNotEmpty()) { "END identities changed" }
                    require(previous.endProofs.isEmpty() && record.endProofs.isNotEmpty()) { "END issuer proofs changed" }
                    // Keeps the stored localOrder, channel, folder and demo flag; a missing demo
                    // value counts as false.
                    val preservedDestination = row(record, before.localOrders.getValue(key)).copy(channelId = before.channels[key], folderId = before.folders[key], saveToDemo = before.demos[key] == true)
                    dao.updatePlan(preservedDestination)
                    record.endCommands.forEach { (commandHash, command) -> newIntents += RiderDeliveryIntent(command.key, commandHash, record.endProofs.getValue(commandHash)) }
                }
            }
        }
        // Any exception thrown before or inside this call rolls back the plan rows written above.
        if (newIntents.isNotEmpty()) ledger.recordIntent(newIntents)
        result
    }

    // Every map shares the key set of snapshot.plans.
    private data class Loaded(val snapshot: RiderPlanSnapshot, val localOrders: Map<RunKey, Long>, val channels: Map<RunKey, String?> = emptyMap(), val folders: Map<RunKey, String?> = emptyMap(), val demos: Map<RunKey, Boolean> = emptyMap())

    private suspend fun load(scope: RiderPlanScope): Loaded {
        /**
         * Keyed by run, so a run row that is also the latest for a camera is stored once.
         */
        val rows = linkedMapOf<RunKey, RiderPlanRow>()
        fun add(row: RiderPlanRow?) { row?.let { rows[RunKey(it.sessionId, it.runId)] = it } }
        add(dao.plan(scope.runKey.sessionId, scope.runKey.runId))
        scope.overlapTargets.forEach { camera -> add(dao.latestForTarget(scope.runKey.sessionId, camera, riderDeviceId)) }
        val plans = rows.mapValues { recordFromRow(it.value) }
        /**
         * When there is no issuer key or no overlap target, the snapshot has no session.
         */
        val session = issuerPublicSpki?.takeIf { scope.overlapTargets.isNotEmpty() }?.let { RoomRiderSessionJournal(db, riderDeviceId, it).load(scope.runKey.sessionId) }
        return Loaded(RiderPlanSnapshot(plans, session), rows.mapValues { it.value.localOrder }, rows.mapValues { it.value.channelId }, rows.mapValues { it.value.folderId }, rows.mapValues { it.value.saveToDemo })
    }

    private fun recordFromRow(row: RiderPlanRow): RiderPlanRecord {
        val record = json.decodeFromString<RiderPlanRecord>(row.payloadJson)
        // Rejects rows whose device, key or revision columns disagree with the decoded payload,
        // and rows with a localOrder of zero or less.
        require(row.riderDeviceId == riderDeviceId && record.plan.riderDeviceId == riderDeviceId)
        require(row.sessionId == record.plan.key.sessionId && row.runId == record.plan.key.runId)
        require(row.planRevision == record.plan.revision && row.localOrder > 0L)
        return record
    }

    // Inserts pass localOrder 0 here, while rows read back must have a positive localOrder.
    private fun row(record: RiderPlanRecord, localOrder: Long = 0) = RiderPlanRow(localOrder,
        record.plan.key.sessionId, record.plan.key.runId, riderDeviceId, record.plan.revision, true,
        json.encodeToString(record))
}
