package video.pose.app.media.originals

import video.pose.app.service.PowerLocks

/** Whether a capture holds the device right now: its capture or armed wake lock is held. */
object CapturePressure {
    fun snapshot(): Boolean = PowerLocks.state.value.let { it.captureWakeLockHeld || it.armedWakeLockHeld }
}
