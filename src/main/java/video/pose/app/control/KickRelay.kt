/*
 * Exposes ControlSync.kick as a function value that takes a kick cause.
 */
package video.pose.app.control

internal class KickRelay(private val sync: ControlSync) : (KickCause) -> Unit {
    override fun invoke(cause: KickCause) = sync.kick(cause)
}
