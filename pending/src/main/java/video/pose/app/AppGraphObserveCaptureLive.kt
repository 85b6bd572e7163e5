package video.pose.app

import kotlinx.coroutines.flow.conflate
import video.pose.app.camera.CaptureController
import video.pose.app.media.originals.OriginalsMount

/**
 * Merges the live capture inputs, the camera journal revision of the mount's device
 * and promotions into one conflated trigger stream and settles capture on each wake.
 */
internal suspend fun AppGraph.observeCaptureLive(owner: CaptureController, mount: OriginalsMount) =
    captureLiveTriggers(
        owner.captureLiveChanges,
        mount.db.cameraJournalDao().observeRevision(mount.deviceId),
        promotions,
    )
        // Triggers are wakes, not values: a backlog collapses to one settle.
        .conflate()
        .collect {
            recordingPriority.settleToken()
            val graph = owner.settleCaptureLive()
            // The settled graph is published only while it is not recording and the owner can
            // resume; priority is then withdrawn.
            if (!graph.recording && owner.resumable) {
                _capture.value = graph
                recordingPriority.withdraw()
            }
            // This checks the graph's own recording flag, not the settled graph's, so withdraw can
            // run twice in one wake.
            if (recording) {
                recordingPriority.withdraw()
            } else {
                // A token change across this settle means a start landed meanwhile.
                if (recordingPriority.settleToken() != startPendingToken) {
                    recordingPriority.withdraw()
                }
                if (owner.resumable) {
                    // Admission reads the current live value, not the trigger that caused this
                    // wake.
                    recordingPriority.admit(
                        owner.captureLiveChanges.value,
                        startPendingToken,
                    )
                }
            }
        }
