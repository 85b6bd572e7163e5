package video.pose.app

import video.pose.app.media.originals.OriginalsMount

/**
 * Re-evaluates pending starts on every camera journal revision of the mount's device.
 * When collection ends, recording priority is told the observer stopped and the
 * observation slot is cleared.
 */
internal suspend fun AppGraph.observeStartPending(mount: OriginalsMount) = try {
    mount.db.cameraJournalDao().observeRevision(mount.deviceId)
        .collect(AppGraphObserveStartPendingCollector(this, mount))
} finally {
    // The slot is only cleared if it still holds this mount.
    recordingPriority.observerStopped()
    startPendingObserved.compareAndSet(mount, null)
}
