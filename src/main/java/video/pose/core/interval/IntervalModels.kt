/*
 * key identifies a command by session, run and command id; frames checks that a camera context
 * matches the command's session, issuer and camera.
 */
package video.pose.core.interval

import video.pose.core.control.CameraContext

val IntervalCommand.key: IntervalCommandKey
    get() = IntervalCommandKey(sessionId, runId, commandId)

fun CameraContext.frames(command: IntervalCommand): Boolean =
    sessionId == command.sessionId &&
        controllerDeviceId == command.issuerDeviceId &&
        target(command.cameraId) != null
