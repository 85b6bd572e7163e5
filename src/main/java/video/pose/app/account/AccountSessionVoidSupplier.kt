/*
 * Singleton function object typed to return Void?, always yielding null.
 */
package video.pose.app.account

private object AccountSessionVoidSupplier : () -> Void? {
    override fun invoke(): Void? = null
}
