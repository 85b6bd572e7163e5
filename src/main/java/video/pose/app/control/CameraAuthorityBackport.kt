/*
 * An empty internal object that declares no members and has no behavior.
 */
package video.pose.app.control

internal object CameraAuthorityBackport
