package video.pose.app.summary

/**
 * Wall-clock time as a () -> Long, usable wherever a clock function is taken.
 */
internal object CurrentTimeMillis : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
