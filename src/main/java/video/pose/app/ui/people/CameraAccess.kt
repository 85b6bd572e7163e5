package video.pose.app.ui.people

/** Camera access: everyone, or only the ids in [allowed]. */
data class CameraAccess(val everyone: Boolean, val allowed: Set<String>) {
  /**
   * When everyone is true the set is never consulted; an empty set with everyone false allows no
   * one.
   */
  fun allows(id: String): Boolean = everyone || id in allowed
}
