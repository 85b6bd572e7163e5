/*
 * A no-argument function object whose every call returns a null Void.
 */
package video.pose.app.album

private object NullVoidA : () -> Void? {
    override fun invoke(): Void? = null
}
