/*
 * Routes one resource to its matching close, shutdown, recycle or release call. The first matching
 * branch wins, so AutoCloseable is checked before every type-specific branch. Any unmatched input
 * throws IllegalArgumentException.
 */
package video.pose.app.control

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService

/** Dispatches one resource close to the correct mechanism. */
internal object CameraAuthorityCloseDispatcher {
    /**
     * A null resource matches no branch and falls through to the throwing helper.
     */
    fun closeResource(resource: Any?) = when (resource) {
        is AutoCloseable -> resource.close()
        is ExecutorService -> CameraAuthorityShutdownForwarder.shutdownAndAwait(resource)
        is TypedArray -> resource.recycle()
        is MediaMetadataRetriever -> resource.release()
        is MediaDrm -> resource.release()
        else -> CameraAuthorityThrowIae.throwIllegalArgument(resource)
    }
}
