/*
 * Releases a resource with the close, shutdown, recycle or release call matching its runtime type.
 */
package video.pose.app.album

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService

internal fun Any.closeResource() {
    // Branches are tried in order, so anything AutoCloseable takes close() even if a later type
    // matches; other types throw IllegalArgumentException.
    when (this) {
        is AutoCloseable -> close()
        is ExecutorService -> shutdownAndAwait()
        is TypedArray -> recycle()
        is MediaMetadataRetriever -> release()
        is MediaDrm -> release()
        else -> throwIllegalArgument()
    }
}
