package video.pose.app.lab.aware

/** The wall clock, in milliseconds. */
internal object AwareLabClock : () -> Long {
  /**
   * Wall-clock time, so readings can jump if the system clock is changed.
   */
  override fun invoke(): Long = System.currentTimeMillis()
}
