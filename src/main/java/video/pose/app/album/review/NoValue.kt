/*
 * A function object that always returns null, typed as a nullable Void.
 */
package video.pose.app.album.review

internal object NoValue : () -> Void? { override fun invoke(): Void? = null }
