package video.pose.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.camera.CaptureController
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraJournalScope

/** One wake for each change of the capture owner's live state, of the camera journal's revision and of the promotions. */
internal fun captureLiveTriggers(live: Flow<Any>, journal: Flow<Long?>, promotions: Flow<Unit>): Flow<Unit> =
    merge(live.map {}, journal.map {}, promotions)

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
 * The capture owner's live state as the entry view shows it: attached, idle or busy, ready to admit a start, and
 * the camera's execution (its journal state and the sensor's probe).
 */
internal suspend fun AppGraph.publishCaptureLive(controller: CaptureController) {
    val composition = existingComposition()
    val state = composition?.journal?.read(CameraJournalScope.STATE)?.state
    val captured = controller.state.value
    _view.update {
        it.copy(
            captureAttached = controller.attached,
            cameraIdle = !controller.captureBusy(),
            recordingAvailable = captured.ready,
            camera = composition?.let { c ->
                state?.let { s -> AppGraph.CameraStatus(s.executionId, s.phase, c.driver.probeSensor(), captured.sound, s.failure) }
            },
        )
    }
}
