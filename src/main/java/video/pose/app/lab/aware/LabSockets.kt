package video.pose.app.lab.aware

import java.io.IOException

/** The radio-side seam for binding a responder socket. */
interface LabSockets {
  /** A responder binds and listens. */
  @Throws(IOException::class)
  fun listen(): LabServer
}
