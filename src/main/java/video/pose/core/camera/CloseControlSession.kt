/*
 * Closes the given control session, suspending until its close call returns.
 */
package video.pose.core.camera

import video.pose.core.control.ControlSession

internal suspend fun closeControlSession(cs: ControlSession) {
    cs.close()
}
