/*
 * A no-argument function object that returns null on every call.
 */
package video.pose.app.summary

internal object EmptyProviderB : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
