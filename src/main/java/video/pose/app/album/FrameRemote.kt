/*
 * Single-method suspending interface that fetches a clip camera's current remote frame, possibly
 * null.
 */
package video.pose.app.album

fun interface FrameRemote {
    suspend fun current(key: ClipKey, cameraId: String): RemoteFrame?
}
