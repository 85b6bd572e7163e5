package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.album.threads.ThreadFrameCache

// Purges the cached thread frames of this namespace when the effect leaves.
class ThreadFrameCachePurgeEffect(
    private val cache: ThreadFrameCache?,
    private val namespace: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Only entries under this namespace are purged; with no cache, nothing happens.
        cache?.purge(namespace)
    }
}
