package video.pose.app

import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.camera.CaptureController
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraJournalScope

/**
 * The foreground start's camera step: while [token]'s start is still in front, the owner's live state is published
 * into the entry view on each wake, by one observer per owner.
 */
internal fun AppGraph.attachForegroundCamera(token: Any, mount: OriginalsMount, owner: CaptureController) {
    if (!synchronized(foregroundLock) { token in foregroundTokens }) return
    if (!captureLiveObserved.compareAndSet(null, owner)) return
    appScope.launch {
        captureLiveTriggers(owner.captureLiveChanges, mount.db.cameraJournalDao().observeRevision(mount.deviceId), promotions)
            // Triggers are wakes, not values: a backlog collapses to one publish.
            .conflate()
            .collect(CaptureLiveCollector(this@attachForegroundCamera, owner))
    }
}

/**
 * The capture owner's live state as the entry view shows it: attached, idle by the camera's idle rule (nothing
 * capturing, held, unconfirmed, fenced or promoting, and no accepted interval or pending time command in its
 * journal), ready to admit a start, and the camera's execution (its journal state and the sensor's probe).
 */
internal suspend fun AppGraph.publishCaptureLive(controller: CaptureController) {
    val composition = existingComposition()
    val active = composition?.journal?.read(CameraJournalScope.ACTIVE)
    val pendingTime = composition?.journal?.read(CameraJournalScope.PENDING_TIME)?.commands?.size ?: 0
    val captured = controller.state.value
    _view.update {
        it.copy(
            captureAttached = controller.attached,
            cameraIdle = cameraIdle(!controller.sensorStopped(), controller.cameraInUse, controller.stopUnconfirmed,
                captured.fencePending, controller.promotionPending, active?.intervals?.size ?: 0, pendingTime),
            recordingAvailable = captured.ready,
            camera = composition?.let { c ->
                active?.state?.let { s -> AppGraph.CameraStatus(s.executionId, s.phase, c.driver.probeSensor(), captured.sound, s.failure) }
            },
        )
    }
}
