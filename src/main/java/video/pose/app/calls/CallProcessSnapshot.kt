/*
 * Holds one reported state of the call process, tagged with its generation; the camera and screen
 * states default to "off" and remote lists to empty.
 */
package video.pose.app.calls

/** Snapshot of the call process's state. */
data class CallProcessSnapshot(
  val generation: Long,
  val connection: String,
  val mic: Boolean,
  val remoteUsers: Int,
  val error: String? = null,
  val remote: List<RemoteAudio> = emptyList(),
  val camera: String = "off",
  val cameraFront: Boolean = true,
  val cameraNote: String? = null,
  val cameraPortrait: Boolean? = null,
  val screen: String = "off",
  val screenNote: String? = null,
  val video: List<RemoteVideo> = emptyList(),
) {
  /**
   * String values for the connection field, which is a plain String rather than an enum.
   */
  companion object {
    const val IDLE = "idle"
    const val JOINING = "joining"
    const val CONNECTED = "connected"
    const val RECONNECTING = "reconnecting"
    const val FAILED = "failed"
    const val RELEASED = "released"
  }
}
