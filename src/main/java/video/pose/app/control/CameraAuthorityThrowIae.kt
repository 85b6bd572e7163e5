/*
 * Throws an IllegalArgumentException with no message, ignoring the resource.
 */
package video.pose.app.control

internal object CameraAuthorityThrowIae {
    @Suppress("UNUSED_PARAMETER")
    fun throwIllegalArgument(resource: Any?): Nothing =
        throw IllegalArgumentException()
}
