package video.pose.app.ui.calls

// Clock source for the in-call screen.
private object CurrentTimeMillis : () -> Long {
  /**
   * Wall-clock milliseconds since the Unix epoch, which can jump when the device clock changes.
   */
  override fun invoke(): Long = System.currentTimeMillis()
}
