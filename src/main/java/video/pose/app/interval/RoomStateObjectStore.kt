/*
 * Implements a Room-backed StateObjectStore that turns this device's own domain rows (camera
 * journal, command records, rider plans, camera state) into replicated StateObjects, and stores
 * other devices' copies in a separate remote table. Local reads and pending pages convert rows
 * through the asStateObject extensions, which re-check that each row's columns agree with its JSON
 * payload. Remote objects are validated against their key on every merge and every read. After the
 * backend stores a local object, confirmBackendStored hands its version and content back to the
 * DAO.
 */
package video.pose.app.interval

import androidx.room.withTransaction
import kotlinx.serialization.json.Json
import video.pose.core.interval.CameraState
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.RiderPlanRecord
import video.pose.core.interval.RunKey
import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateObjectStore
import video.pose.core.replication.decideMerge

internal class RoomStateObjectStore(
  private val db: PoseV2Database,
  private val localDeviceId: String,
) : StateObjectStore {
  /**
   * One instance decodes every object id and payload in this class, so keys and contents are
   * parsed the same way everywhere.
   */
  private val json = Json {
    encodeDefaults = true
    explicitNulls = true
  }

  init {
    // Every local-versus-remote routing check below compares writer ids against this value, so a
    // blank id is rejected up front.
    require(localDeviceId.isNotBlank())
  }

  /**
   * Reads another device's stored copy and rebuilds it from the row. It validates the copy again
   * on the way out, so a stored row that disagrees with its key throws instead of being returned.
   */
  suspend fun received(key: StateObjectKey): StateObject? {
    require(key.writerDeviceId != localDeviceId)
    return db.stateObjectDao()
        .remote(key.writerDeviceId, key.kind, key.objectId)
        ?.let { row -> StateObject(StateObjectKey(row.writerDeviceId, row.kind, row.objectId), row.version, row.content) }
        ?.also {
          require(it.key == key)
          validateRemote(it)
        }
  }

  /**
   * Routes by writer: keys written by this device come from the domain tables, all others from the
   * remote table.
   */
  suspend fun authority(key: StateObjectKey): StateObject? =
    if (key.writerDeviceId == localDeviceId) local(key) else received(key)

  /**
   * Decodes objectId per kind: RunKey JSON for executions and plans, IntervalCommandKey JSON for
   * commands, the device id itself for camera_state. A missing row gives null, and a plan owned by
   * another rider also gives null. The final require rejects a key whose rebuilt form differs from
   * the one requested.
   */
  override suspend fun local(key: StateObjectKey): StateObject? {
    require(key.writerDeviceId == localDeviceId)
    return when (key.kind) {
      "interval_execution" ->
          camera.interval(
                  localDeviceId,
                  json.decodeFromString<RunKey>(key.objectId).sessionId,
                  json.decodeFromString<RunKey>(key.objectId).runId,
              )
              ?.asStateObject()
      "command_result" ->
          json.decodeFromString<IntervalCommandKey>(key.objectId).let {
            // A command with no run is keyed with an empty run id, matching the runIdKey column.
            camera.command(localDeviceId, it.sessionId, it.runId.orEmpty(), it.commandId)?.asStateObject()
          }
      "rider_plan" ->
          plans.plan(
                  json.decodeFromString<RunKey>(key.objectId).sessionId,
                  json.decodeFromString<RunKey>(key.objectId).runId,
              )
              ?.takeIf { it.riderDeviceId == localDeviceId }
              ?.asStateObject()
      "camera_state" -> {
        require(key.objectId == localDeviceId)
        camera.state(localDeviceId)?.asStateObject()
      }
      else -> error("unknown state object kind")
    }?.also { require(it.key == key) }
  }

  override suspend fun pendingLocal(after: StateObjectKey?, limit: Int): List<StateObject> {
    // Page size is bounded to 1..128; zero or larger requests fail.
    require(limit in 1..128)
    // A cursor must name a local object of a known kind, because its kind picks the resume
    // position.
    require(
        after == null || after.writerDeviceId == localDeviceId &&
            after.kind in DomainStateObjectKinds.ordered,
    )
    // Resume from the cursor's kind; only that kind is paged past the cursor, later kinds start fresh.
    val start = after?.let { DomainStateObjectKinds.ordered.indexOf(it.kind) } ?: 0
    val out = mutableListOf<StateObject>()
    // Fills one page across kinds in order. For example, with limit 10, if the interval query
    // returns 7 rows, the command query is asked for 3, and the loop stops once the page is full.
    for (index in DomainStateObjectKinds.ordered.indices.drop(start)) {
      if (out.size == limit) break
      val kind = DomainStateObjectKinds.ordered[index]
      // The cursor only narrows the query for its own kind, while later kinds start from their
      // beginning.
      val cursor = after?.takeIf { it.kind == kind }
      when (kind) {
        "interval_execution" -> {
          val afterAggregate = cursor?.let { json.decodeFromString<RunKey>(it.objectId) }
          out += db.stateObjectDao()
              .pendingIntervals(localDeviceId, afterAggregate?.sessionId, afterAggregate?.runId, limit - out.size)
              .map { it.asStateObject() }
        }
        "command_result" -> {
          val afterCommand = cursor?.let { json.decodeFromString<IntervalCommandKey>(it.objectId) }
          out += db.stateObjectDao()
              .pendingCommands(
                  localDeviceId,
                  afterCommand?.sessionId,
                  afterCommand?.let { it.runId.orEmpty() },
                  afterCommand?.commandId,
                  limit - out.size,
              )
              .map { it.asStateObject() }
        }
        "rider_plan" -> {
          val afterPlan = cursor?.let { json.decodeFromString<RunKey>(it.objectId) }
          out += db.stateObjectDao()
              .pendingPlans(localDeviceId, afterPlan?.sessionId, afterPlan?.runId, limit - out.size)
              .map { it.asStateObject() }
        }
        "camera_state" -> {
          // Camera state is a single object, so it is added only when pending and not already
          // passed by a camera_state cursor.
          camera.state(localDeviceId)?.takeIf { cursor == null && it.pendingSync }?.asStateObject()
              ?.let(out::add)
        }
      }
    }
    return out
  }

  /**
   * Runs read, decide and upsert in one transaction, so two merges of the same key cannot
   * interleave between the version check and the write.
   */
  override suspend fun mergeRemote(update: StateObject): MergeResult =
      db.withTransaction {
        require(update.key.writerDeviceId != localDeviceId) {
          "local authority cannot be merged from a route"
        }
        validateRemote(update)
        val existing =
            db.stateObjectDao()
                .remote(update.key.writerDeviceId, update.key.kind, update.key.objectId)
                ?.let { row -> StateObject(StateObjectKey(row.writerDeviceId, row.kind, row.objectId), row.version, row.content) }
        // Only an APPLIED decision writes the row. Any other result is returned with the stored
        // copy untouched.
        val decision = decideMerge(existing, update)
        if (decision == MergeResult.APPLIED) {
          db.stateObjectDao()
              .upsertRemote(RemoteStateObjectRow(update.key.writerDeviceId, update.key.kind, update.key.objectId, update.version, update.content))
        }
        decision
      }

  /**
   * Passes the acknowledged version and content to the matching DAO confirm call. It returns true
   * only when exactly one row was updated, so zero or several affected rows both report false.
   */
  override suspend fun confirmBackendStored(update: StateObject): Boolean {
    require(update.key.writerDeviceId == localDeviceId)
    return when (update.key.kind) {
      "interval_execution" -> {
        val key = json.decodeFromString<RunKey>(update.key.objectId)
        db.stateObjectDao()
            .confirmInterval(localDeviceId, key.sessionId, key.runId, update.version, update.content)
      }
      "command_result" -> {
        val key = json.decodeFromString<IntervalCommandKey>(update.key.objectId)
        db.stateObjectDao()
            .confirmCommand(localDeviceId, key.sessionId, key.runId.orEmpty(), key.commandId, update.version, update.content)
      }
      "rider_plan" -> {
        val key = json.decodeFromString<RunKey>(update.key.objectId)
        db.stateObjectDao()
            .confirmPlan(localDeviceId, key.sessionId, key.runId, update.version, update.content)
      }
      "camera_state" -> {
        require(update.key.objectId == localDeviceId)
        db.stateObjectDao().confirmState(localDeviceId, update.version, update.content)
      }
      else -> error("unknown state object kind")
    } == 1
  }

  /**
   * Rejects a journal row whose columns disagree with its payload's camera, run key or revision
   * before it leaves the store.
   */
  private fun IntervalExecutionRow.asStateObject(): StateObject {
    val execution = json.decodeFromString<IntervalExecution>(payloadJson)
    require(cameraId == localDeviceId && execution.cameraId == cameraId && execution.key == RunKey(sessionId, runId) && execution.revision == revision)
    return StateObject(
        StateObjectKey(localDeviceId, "interval_execution", DomainStateObjectIds.run(execution.key)),
        revision,
        payloadJson,
    )
  }

  private fun CameraStateRow.asStateObject(): StateObject {
    val state = json.decodeFromString<CameraState>(payloadJson)
    // Camera state must have a positive revision, as well as matching the payload's camera and
    // revision.
    require(state.cameraId == cameraId && state.revision == revision && revision > 0)
    return StateObject(
        StateObjectKey(localDeviceId, "camera_state", cameraId),
        revision,
        payloadJson,
    )
  }

  private fun IntervalCommandRow.asStateObject(): StateObject {
    val record = json.decodeFromString<CommandRecord>(payloadJson)
    val command = record.command
    // The disposition is compared by enum name against the stored string, and the run id by its
    // empty-string form.
    require(
        cameraId == localDeviceId &&
            command.cameraId == cameraId &&
            command.sessionId == sessionId &&
            command.runId.orEmpty() == runIdKey &&
            command.commandId == commandId &&
            objectRevision > 0 &&
            record.result.disposition.name == disposition &&
            record.result.cameraRevision == cameraRevision,
    )
    // The object version comes from objectRevision, not from the command's cameraRevision.
    return StateObject(
        StateObjectKey(localDeviceId, "command_result", DomainStateObjectIds.command(IntervalCommandKey(sessionId, command.runId, commandId))),
        objectRevision,
        payloadJson,
    )
  }

  /**
   * Passes sessionId straight to the DAO query and converts each returned command row with the
   * same checks as pending commands.
   */
  suspend fun pendingReceipts(sessionId: String? = null): List<StateObject> =
      db.stateObjectDao().pendingReceipts(localDeviceId, sessionId).map { it.asStateObject() }

  private fun RiderPlanRow.asStateObject(): StateObject {
    val record = json.decodeFromString<RiderPlanRecord>(payloadJson)
    require(
        riderDeviceId == localDeviceId &&
            record.plan.riderDeviceId == localDeviceId &&
            record.plan.key == RunKey(sessionId, runId) &&
            record.plan.revision == planRevision,
    )
    // The plan's revision becomes the object version, and the objectId is rebuilt from the
    // payload's run key.
    return StateObject(
        StateObjectKey(localDeviceId, "rider_plan", DomainStateObjectIds.run(record.plan.key)),
        planRevision,
        payloadJson,
    )
  }

  /**
   * Ties each remote payload to its key. The payload's camera or rider must be the writer, and its
   * ids must rebuild the objectId. Revision must equal version, except for command_result, where
   * only writer and objectId are checked.
   */
  private fun validateRemote(update: StateObject) {
    val key = update.key
    when (key.kind) {
      "interval_execution" -> {
        val execution = json.decodeFromString<IntervalExecution>(update.content)
        require(execution.cameraId == key.writerDeviceId && key.objectId == DomainStateObjectIds.run(execution.key) && execution.revision == update.version)
      }
      "command_result" -> {
        val command = json.decodeFromString<CommandRecord>(update.content).command
        require(command.cameraId == key.writerDeviceId && key.objectId == DomainStateObjectIds.command(IntervalCommandKey(command.sessionId, command.runId, command.commandId)))
      }
      "rider_plan" -> {
        val plan = json.decodeFromString<RiderPlanRecord>(update.content).plan
        require(plan.riderDeviceId == key.writerDeviceId && key.objectId == DomainStateObjectIds.run(plan.key) && plan.revision == update.version)
      }
      "camera_state" -> {
        val state = json.decodeFromString<CameraState>(update.content)
        require(state.cameraId == key.writerDeviceId && key.objectId == state.cameraId && state.revision == update.version)
      }
      else -> error("unknown state object kind")
    }
  }

  /**
   * These getters fetch the DAO from the database on each access instead of holding it in a field.
   */
  private val camera get() = db.cameraJournalDao()
  private val plans get() = db.riderPlanDao()
}
