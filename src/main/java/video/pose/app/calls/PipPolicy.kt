package video.pose.app.calls

/**
 * The picture-in-picture policy for a call.
 *
 * Two gates, because they answer two different questions. [canEnter] is whether a miniature can be built at all; [autoEnter] is whether it may be built WITHOUT asking, which the system supports from Android 12 only, so below that a miniature only follows an explicit request.
 */
object PipPolicy {
  /** The floor: picture-in-picture was introduced in Android 8. */
  const val MIN_PIP_SDK = 26

  /** Automatic entry exists from Android 12. */
  const val MIN_AUTO_ENTER_SDK = 31

  /** The window's aspect ratio, 16:9. */
  const val ASPECT_W = 16
  /**
   * Used as width over height: 16 / 9 makes the window about 1.78 times as wide as tall.
   */
  const val ASPECT_H = 9

  /**
   * Whether there is a picture to put in the window: the system supports it, it is available, the call is connected and there is remote video.
   */
  fun canEnter(sdk: Int, pipAvailable: Boolean, connected: Boolean, hasRemoteVideo: Boolean): Boolean =
    sdk >= MIN_PIP_SDK && pipAvailable && connected && hasRemoteVideo

  /**
   * Whether the window follows the user home without being asked.
   */
  fun autoEnter(sdk: Int, canEnter: Boolean): Boolean = sdk >= MIN_AUTO_ENTER_SDK && canEnter

  /**
   * The camera is closed when the activity is left, including while it is hidden behind its own miniature.
   */
  fun closesCameraOnLeave(): Boolean = true

  /**
   * What the window offers: the microphone toggle matching its current state, and hanging up.
   */
  fun actions(micOn: Boolean): List<PipAction> = listOf(if (micOn) PipAction.MUTE else PipAction.UNMUTE, PipAction.HANG_UP)
}
