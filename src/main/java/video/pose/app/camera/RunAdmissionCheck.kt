package video.pose.app.camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.core.interval.CaptureSelection

/** Runs the admission check on the main thread. */
private suspend fun runAdmissionCheck(selection: CaptureSelection, checkAdmission: () -> Unit) {
    // The caller suspends until the check returns on the main dispatcher.
    withContext(Dispatchers.Main) {
        checkAdmission()
    }
}
