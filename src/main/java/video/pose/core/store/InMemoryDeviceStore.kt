/*
 * Keeps the device's whole store state as one immutable Snapshot in memory, guarded by a coroutine
 * Mutex, and mirrors it to a JSON string through Persistence. Reads run a function over the
 * current snapshot under the lock. Writes go through commit, or through hand-written blocks that
 * repeat its steps: build the next snapshot, save its JSON, then swap s and bump writeCount.
 * Because the save comes before the swap, a save that throws leaves the in-memory state as it was.
 * Several writes check an expected pairing ltk or an expected asset first and return false without
 * writing when it differs.
 */
package video.pose.core.store

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import video.pose.core.model.AssetReplica
import video.pose.core.model.AssetState
import video.pose.core.model.Capture
import video.pose.core.model.MediaAsset
import video.pose.core.model.Pairing
import video.pose.core.model.PeerStatus
import video.pose.core.model.RecordingObservation
import video.pose.core.model.ReplayMark
import video.pose.core.model.ReplicaState
import video.pose.core.model.Run
import video.pose.core.model.RunCancellation
import video.pose.core.model.SessionCamera
import video.pose.core.model.SessionState
import video.pose.core.model.SnowSession
import video.pose.core.model.StopIntent

/**
 * Store whose whole state serializes to one JSON snapshot, written through
 * [Persistence] on every mutation.
 */
class InMemoryDeviceStore(
  private val persistence: Persistence = MapPersistence(),
) : DeviceStore {

  /** Where the committed snapshot is stored as a JSON string. */
  interface Persistence {
    /**
     * Returning null means nothing has been saved yet, and the store then starts from an empty
     * Snapshot.
     */
    fun load(): String?
    fun save(json: String)
  }

  class MapPersistence : Persistence {
    @Volatile private var data: String? = null
    override fun load() = data
    override fun save(json: String) {
      data = json
    }
  }

  /**
   * Keyed collections use the entity id as map key, except replicas, which use replicaKey of asset
   * and destination; every field has a default, so JSON missing a field still decodes.
   */
  @Serializable
  data class Snapshot(
    val identity: DeviceIdentity? = null,
    val pairings: Map<String, Pairing> = emptyMap(),
    val pairingForgets: List<PairingForgetIntent> = emptyList(),
    val sessions: Map<String, SnowSession> = emptyMap(),
    val sessionCameras: List<SessionCamera> = emptyList(),
    val runs: Map<String, Run> = emptyMap(),
    val captures: Map<String, Capture> = emptyMap(),
    val assets: Map<String, MediaAsset> = emptyMap(),
    val marks: Map<String, ReplayMark> = emptyMap(),
    val replicas: Map<String, AssetReplica> = emptyMap(),
    val peerStatuses: Map<String, PeerStatus> = emptyMap(),
    val recordingObservations: Map<String, RecordingObservation> = emptyMap(),
    val runCancellations: List<RunCancellation> = emptyList(),
    val stopIntents: List<StopIntent> = emptyList(),
  )

  /** Number of committed snapshot writes. */
  var writeCount: Long = 0
    private set

  /**
   * ignoreUnknownKeys lets a snapshot carrying extra fields load, and encodeDefaults writes every
   * field even when it holds its default value.
   */
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  private val mutex = Mutex()
  /**
   * A stored string that fails to decode makes the constructor throw rather than fall back to an
   * empty snapshot.
   */
  private var s: Snapshot =
    persistence.load()?.let { json.decodeFromString(Snapshot.serializer(), it) } ?: Snapshot()

  /**
   * The update runs against the current snapshot while the lock is held; if it throws, as the
   * require checks below do, nothing is saved and s is unchanged. Every successful call saves and
   * counts a write, even when update returns the same snapshot.
   */
  private suspend fun commit(update: (Snapshot) -> Snapshot): Unit = mutex.withLock {
    val next = update(s)
    persistence.save(json.encodeToString(Snapshot.serializer(), next))
    s = next
    writeCount++
  }

  /**
   * All reads share the same lock as writes, so a read never sees a snapshot mid-swap.
   */
  private suspend fun <T> read(f: (Snapshot) -> T) = mutex.withLock { f(s) }

  /**
   * Throws IllegalStateException when no identity has been saved yet.
   */
  override suspend fun identity() = read { checkNotNull(it.identity) }
  override suspend fun saveIdentity(identity: DeviceIdentity) = commit { it.copy(identity = identity) }

  override suspend fun upsertPairing(pairing: Pairing) =
    commit { it.copy(pairings = it.pairings + (pairing.peerDeviceId to pairing)) }

  override suspend fun pairing(peerDeviceId: String) = read { it.pairings[peerDeviceId] }
  override suspend fun pairings() = read { it.pairings.values.toList() }
  override suspend fun deletePairing(peerDeviceId: String) =
    commit { it.copy(pairings = it.pairings - peerDeviceId) }

  /**
   * Compare-and-delete on the pairing: it only proceeds when the stored ltk equals expectedLtk,
   * and a missing pairing gives a null ltk and so returns false.
   */
  override suspend fun forgetPairing(
    peerDeviceId: String,
    expectedLtk: String,
    intent: PairingForgetIntent,
    at: Long,
  ): Boolean = mutex.withLock {
    val current = s.pairings[peerDeviceId]
    if (current?.ltk != expectedLtk) {
      false
    } else {
      // A forget intent naming a different peer throws before anything is written.
      require(intent == null || intent.peerDeviceId == peerDeviceId)
      // An intent whose peer and proof are already queued is not added a second time, so retries
      // leave one entry.
      val forgets = if (intent == null ||
        s.pairingForgets.any { it.peerDeviceId == peerDeviceId && it.proof == intent.proof }
      ) {
        s.pairingForgets
      } else {
        s.pairingForgets + intent
      }
      // One snapshot removes the pairing, closes every still-open session camera row for that peer
      // with leftAt = at (rows already left keep their time), drops its peer status and lets each
      // stop intent forget it.
      val next = s.copy(
        pairings = s.pairings - peerDeviceId,
        pairingForgets = forgets,
        sessionCameras = s.sessionCameras.map {
          if (it.cameraId == peerDeviceId && it.leftAt == null) it.copy(leftAt = at) else it
        },
        peerStatuses = s.peerStatuses - peerDeviceId,
        stopIntents = s.stopIntents.map { it.forget(peerDeviceId, at) },
      )
      persistence.save(json.encodeToString(Snapshot.serializer(), next))
      s = next
      writeCount++
      true
    }
  }

  override suspend fun pairingForgets() = read { it.pairingForgets }
  /**
   * Removes every queued forget with this peer and proof; when none match it still saves and
   * counts a write.
   */
  override suspend fun completePairingForget(peerDeviceId: String, proof: String) = commit {
    it.copy(
      pairingForgets = it.pairingForgets.filterNot {
        forget -> forget.peerDeviceId == peerDeviceId && forget.proof == proof
      },
    )
  }

  override suspend fun upsertSession(session: SnowSession) =
    commit { it.copy(sessions = it.sessions + (session.sessionId to session)) }

  override suspend fun session(sessionId: String) = read { it.sessions[sessionId] }
  /**
   * Among ACTIVE sessions the one with the latest startedAt wins; null when none is active.
   */
  override suspend fun activeSession() = read { snap ->
    snap.sessions.values.filter { it.state == SessionState.ACTIVE }.maxByOrNull { it.startedAt }
  }

  override suspend fun sessions() = read { it.sessions.values.sortedBy(SnowSession::startedAt) }
  override suspend fun stopIntents() = read { it.stopIntents }
  /**
   * Only intents owned by ownerDeviceId whose session's rider is that same device are touched. For
   * each, the cameras that recorded a capture for that session and run are gathered and passed
   * with the run (possibly null), all session cameras and the paired device ids to
   * reconcileNonParticipants.
   */
  override suspend fun reconcileStopTargets(ownerDeviceId: String) = mutex.withLock {
    val updated = s.stopIntents.map { intent ->
      if (intent.ownerDeviceId != ownerDeviceId) return@map intent
      val session = s.sessions[intent.sessionId]
      if (session?.riderDeviceId != ownerDeviceId) return@map intent
      val run = s.runs[intent.runId]
      val recorded = s.captures.values
        .filter { it.sessionId == intent.sessionId && it.runId == intent.runId }
        .mapTo(HashSet()) { it.cameraId }
      intent.reconcileNonParticipants(run, s.sessionCameras, recorded, s.pairings.keys)
    }
    // StopIntent equality decides whether anything changed, so a pass that alters nothing does not
    // write.
    if (updated != s.stopIntents) {
      val next = s.copy(stopIntents = updated)
      persistence.save(json.encodeToString(Snapshot.serializer(), next))
      s = next
      writeCount++
    }
  }

  /**
   * Idempotent per session and run: a repeat keeps the first intent. The run's stoppedAtRiderTime
   * comes from that first intent's createdAt, so retries do not move it.
   */
  override suspend fun enqueueStop(intent: StopIntent) = commit { snap ->
    val session = requireNotNull(snap.sessions[intent.sessionId]) { "unknown STOP session" }
    require(session.riderDeviceId == intent.ownerDeviceId) { "STOP owner mismatch" }
    // A requestId already used for another session or run is rejected; e.g. request r1 stored for
    // run A, then r1 arriving for run B, throws.
    require(snap.stopIntents.none { it.requestId == intent.requestId && (it.sessionId != intent.sessionId || it.runId != intent.runId) }) {
      "STOP request id conflict"
    }
    val existing = snap.stopIntents.find { it.sessionId == intent.sessionId && it.runId == intent.runId }
    // A second intent for the same session and run must come from the same owner.
    require(existing == null || existing.ownerDeviceId == intent.ownerDeviceId)
    val settled = existing ?: intent
    // The run is updated only if it belongs to the intent's session; an unknown run or a run from
    // another session leaves runs as they are.
    val run = snap.runs[intent.runId]?.takeIf { it.sessionId == intent.sessionId }
    // armedRunId is cleared only when it points at this run, so a session armed for a different
    // run keeps it.
    snap.copy(
      sessions = if (session.armedRunId != intent.runId) snap.sessions
      else snap.sessions + (session.sessionId to session.copy(armedRunId = null)),
      runs = if (run == null) snap.runs else snap.runs + (run.runId to run.copy(stoppedAtRiderTime = settled.createdAt)),
      stopIntents = if (existing == null) snap.stopIntents + intent else snap.stopIntents,
    )
  }

  /**
   * The first intent with this requestId is used; the target must be one of its targetDeviceIds.
   * The first acknowledgement time is kept: acking at 100 and then at 200 leaves 100, though the
   * repeat still commits.
   */
  override suspend fun acknowledgeStop(requestId: String, targetDeviceId: String, acknowledgedAt: Long) = commit { snap ->
    val intent = requireNotNull(snap.stopIntents.firstOrNull { it.requestId == requestId })
    require(targetDeviceId in intent.targetDeviceIds)
    val updated = if (targetDeviceId in intent.acknowledgements) intent else
      intent.copy(acknowledgements = intent.acknowledgements + (targetDeviceId to acknowledgedAt))
    snap.copy(stopIntents = snap.stopIntents.map { if (it.requestId == requestId) updated else it })
  }

  /**
   * Replaces any row for the same session and camera; the new row is appended, so its position in
   * the list moves to the end.
   */
  override suspend fun upsertSessionCamera(sc: SessionCamera) = commit { snap ->
    snap.copy(
      sessionCameras = snap.sessionCameras
        .filterNot { it.sessionId == sc.sessionId && it.cameraId == sc.cameraId } + sc,
    )
  }

  /**
   * Same replacement as upsertSessionCamera, but only when the camera's pairing ltk equals
   * expectedLtk; otherwise false with no write.
   */
  override suspend fun joinSessionCamera(
    sc: SessionCamera,
    expectedLtk: String,
  ): Boolean = mutex.withLock {
    if (s.pairings[sc.cameraId]?.ltk != expectedLtk) return@withLock false
    val next = s.copy(
      sessionCameras = s.sessionCameras
        .filterNot { it.sessionId == sc.sessionId && it.cameraId == sc.cameraId }
        + sc,
    )
    persistence.save(json.encodeToString(Snapshot.serializer(), next))
    s = next
    writeCount++
    true
  }

  override suspend fun updateSessionCameraSelection(
    sessionId: String,
    cameraId: String,
    selected: Boolean,
    changedAt: Long,
    expectedLtk: String,
  ): Boolean = mutex.withLock {
    // A camera with no pairing, or a different ltk, is refused before the participant is looked
    // up.
    if (s.pairings[cameraId]?.ltk != expectedLtk) return@withLock false
    val participant = s.sessionCameras.firstOrNull {
      it.sessionId == sessionId && it.cameraId == cameraId
    } ?: return@withLock false
    // Refused for a camera that has left, or when the stored selectionChangedAt is at or after
    // changedAt: stored 50 with changedAt 50 returns false, 51 is applied. This drops duplicates
    // and out-of-order changes.
    if (participant.leftAt != null ||
      participant.selectionChangedAt.let { it != null && it >= changedAt }
    ) {
      false
    } else {
      val updated = participant.copy(
        selectedForManualStart = selected,
        selectionChangedAt = changedAt,
      )
      // The row is matched by full equality with the participant just read, which is still current
      // because the lock is held.
      val next = s.copy(sessionCameras = s.sessionCameras.map {
        if (it == participant) updated else it
      })
      persistence.save(json.encodeToString(Snapshot.serializer(), next))
      s = next
      writeCount++
      true
    }
  }

  override suspend fun sessionCameras(sessionId: String) = read { snap ->
    snap.sessionCameras.filter { it.sessionId == sessionId }
  }

  override suspend fun upsertRun(run: Run) =
    commit { it.copy(runs = it.runs + (run.runId to run)) }

  override suspend fun run(runId: String) = read { it.runs[runId] }
  /**
   * Runs of the session ordered by startedAtRiderTime.
   */
  override suspend fun runs(sessionId: String) = read { snap ->
    snap.runs.values.filter { it.sessionId == sessionId }.sortedBy(Run::startedAtRiderTime)
  }

  override suspend fun upsertCapture(capture: Capture) =
    commit { it.copy(captures = it.captures + (capture.captureId to capture)) }

  /**
   * Returns null when no capture has that id; otherwise the transform's result goes through
   * writeCapture.
   */
  override suspend fun updateCapture(captureId: String, transform: (Capture) -> Capture) = mutex.withLock {
    val current = s.captures[captureId] ?: return@withLock null
    writeCapture(captureId, current, transform(current))
  }

  /**
   * fresh is called only when no capture is stored; a null from fresh or from transform skips the
   * write and returns null.
   */
  override suspend fun mergeCapture(
    captureId: String,
    fresh: () -> Capture?,
    transform: (Capture) -> Capture?,
  ) = mutex.withLock {
    val current = s.captures[captureId]
    (current ?: fresh())?.let(transform)?.let { writeCapture(captureId, current, it) }
  }

  /** Captures have immutable identity even if their typed payload changes. */
  private fun writeCapture(captureId: String, current: Capture?, updated: Capture): Capture {
    // The id check also covers a capture built by fresh, which must carry the requested id.
    require(updated.captureId == captureId) { "a capture update may not change the capture id" }
    // When the transform returns an equal capture, nothing is saved and writeCount stays put.
    if (updated != current) {
      val next = s.copy(captures = s.captures + (captureId to updated))
      persistence.save(json.encodeToString(Snapshot.serializer(), next))
      s = next
      writeCount++
    }
    return updated
  }

  override suspend fun capture(captureId: String) = read { it.captures[captureId] }
  override suspend fun captures() = read { it.captures.values.sortedBy(Capture::createdAt) }
  override suspend fun capturesForSession(sessionId: String) = read { snap ->
    snap.captures.values.filter { it.sessionId == sessionId }.sortedBy(Capture::createdAt)
  }

  override suspend fun upsertAsset(asset: MediaAsset) =
    commit { it.copy(assets = it.assets + (asset.assetId to asset)) }

  override suspend fun reconcileAssetSource(
    expected: MediaAsset,
    path: String,
    available: Boolean,
    now: Long,
  ): Boolean = mutex.withLock {
    // Refused when the capture is missing or soft-deleted, or when the stored asset no longer
    // equals the caller's expected copy, so a stale read cannot overwrite newer state.
    if (s.captures[expected.captureId].let { it == null || it.deletedAt != null } ||
      s.assets[expected.assetId] != expected
    ) {
      false
    } else {
      // The replica keyed by the asset and its own camera id as destination tracks the source
      // camera's local copy.
      val key = replicaKey(expected.assetId, expected.cameraId)
      val currentReplica = s.replicas[key]
      // A new replica gets firstSeenAt = now; an existing one keeps its own. bytesReceived becomes
      // the asset's byteSize when available, else keeps the earlier count, or 0 for a new replica.
      val replica = (currentReplica ?: AssetReplica(
        assetId = expected.assetId,
        destinationId = expected.cameraId,
        state = ReplicaState.EMPTY,
        updatedAt = now,
        firstSeenAt = now,
      )).copy(
        state = if (available) ReplicaState.COMPLETE else ReplicaState.WAITING_SOURCE,
        bytesReceived = if (available) expected.byteSize else currentReplica?.bytesReceived ?: 0L,
        localPath = path,
        updatedAt = now,
      )
      // The asset's path and state are written together with the replica in one save.
      val next = s.copy(
        assets = s.assets + (
          expected.assetId to expected.copy(
            filePath = path,
            state = if (available) AssetState.COMPLETE else AssetState.UNAVAILABLE,
          )
        ),
        replicas = s.replicas + (key to replica),
      )
      persistence.save(json.encodeToString(Snapshot.serializer(), next))
      s = next
      writeCount++
      true
    }
  }

  /**
   * Same guards as reconcileAssetSource; the asset becomes REMOVED with no path, and the source
   * replica is set to WAITING_SOURCE only if it already exists.
   */
  override suspend fun removeAssetSource(expected: MediaAsset, now: Long) = mutex.withLock {
    if (s.captures[expected.captureId].let { it == null || it.deletedAt != null } ||
      s.assets[expected.assetId] != expected
    ) {
      false
    } else {
      val key = replicaKey(expected.assetId, expected.cameraId)
      val next = s.copy(
        assets = s.assets + (
          expected.assetId to expected.copy(filePath = null, state = AssetState.REMOVED)
        ),
        replicas = s.replicas[key]?.let { replica ->
          s.replicas + (
            key to replica.copy(
              state = ReplicaState.WAITING_SOURCE,
              localPath = null,
              updatedAt = now,
            )
          )
        } ?: s.replicas,
      )
      persistence.save(json.encodeToString(Snapshot.serializer(), next))
      s = next
      writeCount++
      true
    }
  }

  override suspend fun asset(assetId: String) = read { it.assets[assetId] }
  override suspend fun assets() = read { it.assets.values.toList() }
  override suspend fun assetsForCapture(captureId: String) = read { snap ->
    snap.assets.values.filter { it.captureId == captureId }
  }

  override suspend fun upsertMark(mark: ReplayMark) =
    commit { it.copy(marks = it.marks + (mark.markId to mark)) }

  override suspend fun mark(markId: String) = read { it.marks[markId] }
  override suspend fun marks(sessionId: String) = read { snap ->
    snap.marks.values.filter { it.sessionId == sessionId }.sortedBy(ReplayMark::createdAt)
  }

  /**
   * Composite key, e.g. asset a1 to destination cam2 gives "a1|cam2".
   */
  private fun replicaKey(assetId: String, destinationId: String) = "$assetId|$destinationId"

  override suspend fun upsertReplica(replica: AssetReplica) = commit {
    it.copy(replicas = it.replicas + (replicaKey(replica.assetId, replica.destinationId) to replica))
  }

  override suspend fun replica(assetId: String, destinationId: String) =
    read { it.replicas[replicaKey(assetId, destinationId)] }

  override suspend fun replicas(destinationId: String) = read { snap ->
    snap.replicas.values.filter { it.destinationId == destinationId }
  }

  override suspend fun replicasForAsset(assetId: String) = read { snap ->
    snap.replicas.values.filter { it.assetId == assetId }
  }

  override suspend fun upsertPeerStatus(status: PeerStatus) =
    commit { it.copy(peerStatuses = it.peerStatuses + (status.peerDeviceId to status)) }

  override suspend fun upsertRecordingObservation(observation: RecordingObservation) = commit { snap ->
    val current = snap.recordingObservations[observation.cameraId]
    // The new observation must follow the stored one for that camera, which is null on the first;
    // otherwise it throws and nothing is written.
    require(observation.follows(current)) { "recording observation must advance" }
    snap.copy(
      recordingObservations = snap.recordingObservations + (observation.cameraId to observation),
    )
  }

  override suspend fun recordingObservation(cameraId: String) = read {
    it.recordingObservations[cameraId]
  }

  /**
   * Captures and the observation land in one save, so neither is stored without the other;
   * captures replace any stored capture with the same id.
   */
  override suspend fun commitRecordingTransition(
    captures: List<Capture>,
    observation: RecordingObservation,
  ) = commit { snap ->
    require(observation.follows(snap.recordingObservations[observation.cameraId])) {
      "recording observation must advance"
    }
    snap.copy(
      captures = snap.captures + captures.associateBy(Capture::captureId),
      recordingObservations = snap.recordingObservations + (observation.cameraId to observation),
    )
  }

  override suspend fun peerStatus(peerDeviceId: String) = read { it.peerStatuses[peerDeviceId] }
  override suspend fun peerStatuses() = read { it.peerStatuses.values.toList() }

  override suspend fun deletePeerStatus(peerDeviceId: String) =
    commit { it.copy(peerStatuses = it.peerStatuses - peerDeviceId) }

  /**
   * Applies forget for this target to every stop intent and always commits a write.
   */
  override suspend fun forgetStopTarget(targetDeviceId: String, at: Long) = commit { snap ->
    snap.copy(
      stopIntents = snap.stopIntents.map { it.forget(targetDeviceId, at) },
    )
  }

  /**
   * One cancellation per session and run: a repeat from the same owner keeps the first but still
   * saves, and one from a different owner throws.
   */
  override suspend fun cancelRun(cancellation: RunCancellation) = commit { snap ->
    val existing = snap.runCancellations.firstOrNull {
      it.sessionId == cancellation.sessionId && it.runId == cancellation.runId
    }
    require(existing == null || existing.ownerDeviceId == cancellation.ownerDeviceId) {
      "run owner conflict"
    }
    if (existing != null) {
      snap
    } else {
      snap.copy(runCancellations = snap.runCancellations + cancellation)
    }
  }

  override suspend fun runCancellations() = read { it.runCancellations }

  /** Full snapshot. */
  suspend fun snapshot(): Snapshot = read { it }
}
