package video.pose.app.camera

import kotlinx.coroutines.flow.first

import video.pose.app.media.Camera2CaptureHost

/** Suspends until [Camera2CaptureHost] reports the camera is no longer in use. */
suspend fun awaitViewfinderReleased(host: Camera2CaptureHost): Camera2CaptureHost.ViewfinderStatus {
    // Completes on the first emitted status with cameraInUse false; earlier statuses are skipped.
    return host.viewfinderStatus.first { !it.cameraInUse }
}
