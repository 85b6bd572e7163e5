/*
 * Singleton provider function whose every call returns null.
 */
package video.pose.app.rider

private object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
