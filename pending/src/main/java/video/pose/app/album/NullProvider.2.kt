package video.pose.app.album

/** Provider that always yields null. */
internal object NullProvider : () -> Nothing? {
  /**
   * Nothing? is a subtype of every nullable type, so this fits any nullable provider.
   */
  override fun invoke(): Nothing? = null
}
