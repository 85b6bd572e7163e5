/*
 * A zero-argument function whose every call returns null, typed as Nothing?.
 */
package video.pose.app.album

internal object RunMarksNullSupplier : () -> Nothing? {
  override fun invoke(): Nothing? = null
}
