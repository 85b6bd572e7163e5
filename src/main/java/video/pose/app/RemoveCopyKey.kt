/*
 * Wraps one engine removal call in a top-level suspending function.
 */
package video.pose.app

import video.pose.app.album.AlbumCopyEngine
import video.pose.app.album.CopyKey

/**
 * Removes [key] through [engine].
 */
internal suspend fun removeCopyKey(engine: AlbumCopyEngine, key: CopyKey) {
    // Nothing is caught, so engine failures reach the caller.
    engine.remove(key)
}
