package video.pose.core.media

/** Which device source is captured. */
enum class CaptureSource {
  /**
   * These are the only two sources, so a `when` over them needs no else branch.
   */
  CAMERA,
  SCREEN,
}
