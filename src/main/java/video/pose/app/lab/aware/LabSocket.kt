package video.pose.app.lab.aware

import video.pose.core.transfer.ByteStream

/** One accepted or dialed data-path connection. */
interface LabSocket {
  /**
   * local and remote are text labels for the two endpoints.
   */
  val local: String
  val remote: String
  val stream: ByteStream

  fun close()
}
