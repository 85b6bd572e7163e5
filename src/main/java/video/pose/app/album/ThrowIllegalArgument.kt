/*
 * Throws a bare IllegalArgumentException; the receiver is not used.
 */
package video.pose.app.album

internal fun Any.throwIllegalArgument(): Nothing = throw IllegalArgumentException()
