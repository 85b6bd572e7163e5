/*
 * Suspending preferences that read the hidden state for a given self and hide or unhide one run
 * key.
 */
package video.pose.app.album

import video.pose.core.album.AlbumHidden
import video.pose.core.album.AlbumItemKey

interface AlbumPreferences {
    suspend fun hidden(self: String): AlbumHidden

    suspend fun hide(key: AlbumItemKey.Run)

    suspend fun unhide(key: AlbumItemKey.Run)
}
