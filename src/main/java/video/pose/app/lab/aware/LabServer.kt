package video.pose.app.lab.aware

/** A bound responder socket. */
interface LabServer {
  /**
   * The bound port, available once listen has returned.
   */
  val port: Int
  suspend fun accept(): LabSocket
  fun close()
}
