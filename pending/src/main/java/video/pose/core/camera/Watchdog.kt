/*
 * Suspends in the idle-close loop for one session and rider until it returns.
 */
package video.pose.core.camera

import video.pose.core.control.ControlSession

/** Per-session idle watchdog. */
internal suspend fun CameraCore.watchdog(cs: ControlSession, riderId: String) {
    idleCloseLoop(cs, riderId)
}
