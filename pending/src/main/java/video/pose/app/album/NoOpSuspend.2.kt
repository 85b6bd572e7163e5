package video.pose.app.album

/** Default no-op suspend block. */
internal object NoOpSuspend : suspend () -> Unit {
  /**
   * Returns at once without suspending, so callers pay no dispatch.
   */
  override suspend fun invoke() {}
}
