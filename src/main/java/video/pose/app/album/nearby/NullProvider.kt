/*
 * A no-argument function object whose every call returns null.
 */
package video.pose.app.album.nearby

internal object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
