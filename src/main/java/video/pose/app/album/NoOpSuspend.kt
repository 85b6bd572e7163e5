package video.pose.app.album

/**
 * Suspending callback that does nothing and returns without suspending.
 */
internal val noOpSuspend: suspend () -> Unit = { }

/** Default no-op suspend block. */
internal object NoOpSuspend : suspend () -> Unit {
  /**
   * Returns at once without suspending, so callers pay no dispatch.
   */
  override suspend fun invoke() {}
}
