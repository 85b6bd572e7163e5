/*
 * Bounds the retained asset cache at 1024 entries, evicting the least recently accessed.
 */
package video.pose.app.album.nearby

import video.pose.core.media.PlaybackTarget
import video.pose.core.media.SealedAsset

private const val MAX_RETAINED = 1024

/**
 * The true flag selects access order, so every get also moves its entry.
 */
internal class Retained :
    LinkedHashMap<Pair<PlaybackTarget, String>, SealedAsset>(64, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<Pair<PlaybackTarget, String>, SealedAsset>?,
    ): Boolean = size > MAX_RETAINED
}
