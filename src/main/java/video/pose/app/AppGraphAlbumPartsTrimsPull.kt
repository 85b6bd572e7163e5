/*
 * Runs a full sync of the clip metadata sync, which is read through a reference that can be filled
 * after construction.
 */
package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.album.ClipMetadataSync

private class AppGraphAlbumPartsTrimsPull(
    private val metadataRef: Ref.ObjectRef<ClipMetadataSync>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // An empty reference throws, as an unset lateinit property would.
        val metadata = metadataRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property metadata has not been initialized")
        metadata.sync()
    }
}
