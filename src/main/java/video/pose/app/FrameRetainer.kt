/*
 * Forwards a received frame to the metadata sync held in a shared reference, which must be set
 * before any retain call.
 */
package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipMetadataSync
import video.pose.app.album.RemoteFrame

/// Hands a received frame to the clip metadata sync for retention.
private class FrameRetainer(private val metadata: Ref.ObjectRef<ClipMetadataSync?>) {
    suspend fun retain(
        key: ClipKey,
        camera: String,
        frame: RemoteFrame,
    ) {
        // Read per call; an unset reference throws.
        val sync = metadata.element
            ?: throw UninitializedPropertyAccessException("lateinit property metadata has not been initialized")
        sync.retainFrame(key, camera, frame)
    }
}
