/*
 * Forwards a camera access wire to the chat receiver's access call and returns its answer
 * unchanged.
 */
package video.pose.app

import video.pose.app.chat.CameraAccessAnswer
import video.pose.app.chat.CameraAccessWire
import video.pose.app.chat.HttpChat

class CameraAccessCall(private val receiver: HttpChat) {
    suspend operator fun invoke(wire: CameraAccessWire): CameraAccessAnswer =
        receiver.access(wire)
}
