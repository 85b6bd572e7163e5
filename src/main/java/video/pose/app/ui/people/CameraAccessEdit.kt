package video.pose.app.ui.people

/** One change to camera access: for everyone at once, or for a single member. */
sealed interface CameraAccessEdit {
  data class Everyone(val everyone: Boolean) : CameraAccessEdit
  /**
   * Each edit names one id, so changing several members takes several edits.
   */
  data class Member(val id: String, val allowed: Boolean) : CameraAccessEdit
}
