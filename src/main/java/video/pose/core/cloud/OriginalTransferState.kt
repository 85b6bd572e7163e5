package video.pose.core.cloud

/** Source transfer state. Runnable states are PENDING, UPLOADING, FAILED_SOURCE and REMOTE_CONFLICT. */
enum class OriginalTransferState {
  WAITING_SOURCE,
  HELD_TARGET,
  PENDING,
  UPLOADING,
  VERIFIED,
  FAILED_SOURCE,
  REMOTE_CONFLICT;

  /**
   * Any state added later counts as runnable unless it is excluded here.
   */
  val runnable: Boolean get() = this != WAITING_SOURCE && this != HELD_TARGET && this != VERIFIED
}
