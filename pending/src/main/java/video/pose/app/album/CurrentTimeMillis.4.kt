package video.pose.app.album

/** Default wall clock. */
internal object CurrentTimeMillis : () -> Long {
  /**
   * Wall-clock time, not monotonic, so it can jump when system time changes.
   */
  override fun invoke(): Long = System.currentTimeMillis()
}
