package video.pose.core.camera

import video.pose.core.control.ControlSession
import video.pose.core.protocol.Envelope

/** Adapter binding [ControlSession] to a camera core. */
internal class CameraControlHandler(private val core: CameraCore) : ControlSession.Handler {
    /**
     * Each envelope is forwarded unchanged to the core, together with its session.
     */
    override suspend fun handle(s: ControlSession, e: Envelope) = core.handleControl(s, e)
}
