package video.pose.app.calls

/** What pose would begin. */
enum class PoseRequestKind {
  /** A camera recording. */
  CAMERA_RECORDING,

  /** A screen recording. */
  SCREEN_RECORDING,
}
