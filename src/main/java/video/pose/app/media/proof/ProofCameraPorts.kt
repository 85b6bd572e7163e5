/*
 * Assembles the ports that the proof app's camera composition runs on, from capture, storage,
 * clock, logging and dispatcher pieces passed in by the caller. The ports are built inside the
 * lambda given to CameraComposition.obtain for the mount. Stream ids are bound to the write hold
 * as they are made, and recorder events, refusals and pump errors are all routed into the one
 * event log.
 */
package video.pose.app.media.proof

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import video.pose.app.camera.CameraComposition
import video.pose.app.camera.CaptureForegroundGate
import video.pose.app.control.CameraTrustPublisher
import video.pose.app.interval.AndroidIntervalClock
import video.pose.app.media.StorageTypedAssetWriter
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraSettings
import video.pose.core.interval.CommandIdFactory
import video.pose.core.interval.CommittedStateSink
import video.pose.core.interval.IntervalTimeMapper
import video.pose.core.interval.TrustedTimeMapping
import video.pose.core.interval.TrustedTimeMappingStore
import video.pose.core.media.CapturePlatform
import video.pose.core.media.CoroutineMediaScheduler
import video.pose.core.media.StreamPlan
import video.pose.core.replication.StateObjectKey
import video.pose.core.util.Ids

/**
 * Composition-only wiring for the proof app's camera: builds the ports the camera composition
 * runs on.
 */
object ProofCameraPorts {
  /**
   * Callers that do not pass a committed sink get one that ignores every commit notification.
   */
  fun compose(
    mount: OriginalsMount,
    capture: CapturePlatform,
    planFor: (CameraSettings) -> StreamPlan,
    writeHold: ProofWriteHold,
    storageSeam: ProofStorageSeam,
    clock: AndroidIntervalClock,
    foreground: CaptureForegroundGate,
    audioPermitted: () -> Boolean,
    log: ProofEventLog,
    timers: CoroutineDispatcher,
    committed: CommittedStateSink = object : CommittedStateSink {
    // Intentionally empty, so commits go unreported unless a real sink is supplied.
    override fun committed(keys: Collection<StateObjectKey>) {}
  },
  ): CameraComposition = CameraComposition.obtain(mount) {
    // reserve calls storageSeam.policy() each time it runs, so it reflects the current policy
    // rather than one captured when the ports were built.
    CameraComposition.Ports(
      capture = capture,
      planFor = planFor,
      writer = StorageTypedAssetWriter(writeHold),
      storage = storageSeam,
      reserve = { storageSeam.policy() },
      cameraTime = clock.camera,
      riderTime = clock.rider,
      timeMapper = IntervalTimeMapper(mount.deviceId, object : TrustedTimeMappingStore {
        // Always returns null, so the mapper never finds a stored trusted mapping for any source
        // device or boot.
        override fun find(sourceDeviceId: String, sourceBootId: String, cameraBootId: String): TrustedTimeMapping? = null
      }),
      foreground = foreground,
      audioPermitted = audioPermitted,
      scheduler = CoroutineMediaScheduler(
          // Scheduled media work runs on the timers dispatcher.
          CoroutineScope(SupervisorJob() + timers)),
      // Per-execution storage prefix, bound to the write hold.
      streamIds = { executionId ->
        "ps_e${executionId}_${Ids.uuid().take(8)}".also {
          // For executionId 42 this yields "ps_e42_" plus the first 8 uuid characters, bound to
          // the write hold before it is returned; each call makes a new suffix, so two calls bind
          // two different ids.
          writeHold.bind(executionId, it)
        }
      },
      commandIds = CommandIdFactory { "cmd_" + Ids.uuid() },
      scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
      mediaDiagnostics = log,
      observeDriver = { driver -> ObservedRecorderDriver(driver, log) },
      onRecorderEvent = { log.onRecorderEvent(it) },
      onStartRefused = { id, why -> log.harness("recorder_start_refused", mapOf("executionId" to id, "reason" to why), null) },
      // A recorder event that failed to be handled is recorded as an error and a harness event.
      onPumpError = { event, e ->
        log.recordError("coordinator.onRecorderEvent: ${e.message}")
        log.harness("coordinator_event_error", mapOf("event" to "$event", "error" to "$e"))
      },
      committed = committed,
      trust = CameraTrustPublisher(mount.db, mount.deviceId),
    )
  }
}
