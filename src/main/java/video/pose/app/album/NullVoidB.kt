/*
 * A second no-argument function object; each invocation returns null typed as Void.
 */
package video.pose.app.album

private object NullVoidB : () -> Void? {
    override fun invoke(): Void? = null
}
