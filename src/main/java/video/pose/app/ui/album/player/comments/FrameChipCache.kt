package video.pose.app.ui.album.player.comments

import video.pose.app.album.ClipFrame

/**
 * Access-ordered LRU of decoded chip thumbnails keyed by [FrameChipKey], bounded by
 * [maxEntries] entries.
 */
class FrameChipCache<V : Any>(
    val maxEntries: Int = DEFAULT_MAX,
) {
    init {
        // A zero or negative bound throws IllegalArgumentException.
        require(maxEntries > 0)
    }
    /**
     * Access order means any read, including the lookup in get(), makes an entry most recent. An
     * insert past maxEntries evicts the least recent, so with 48 entries the next put drops one.
     */
    private val map = object : LinkedHashMap<FrameChipKey, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<FrameChipKey, V>?): Boolean =
            size > maxEntries
    }

    @get:Synchronized
    internal val size: Int
        get() = map.size

    /** Non-inserting lookup. */
    @Synchronized
    internal operator fun get(key: FrameChipKey): V? = map[key]

    /**
     * Returns a copy, so callers can iterate it outside the lock.
     */
    @Synchronized
    internal fun keys(): List<FrameChipKey> = map.keys.toList()

    /** Returns the cached value for [key], or stores and returns a non-null result of [make]. */
    @Synchronized
    internal fun getOrPut(key: FrameChipKey, make: () -> V?): V? =
        map[key] ?: make()?.also { map[key] = it }

    /** Drops every entry for [cameraId] whose frame is not [frame]. */
    @Synchronized
    internal fun invalidate(cameraId: String, frame: ClipFrame?) {
        // Removing through the key view removes the map entries. A null frame drops every non-null
        // frame for that camera.
        map.keys.removeAll { it.cameraId == cameraId && it.frame != frame }
    }

    /** Drops every entry for [cameraId] whose sprite id is not [spriteId]. */
    @Synchronized
    internal fun retainSprite(cameraId: String, spriteId: Int) {
        map.keys.removeAll { it.cameraId == cameraId && it.spriteId != spriteId }
    }

    @Synchronized
    fun clear() { map.clear() }

    companion object {
        const val DEFAULT_MAX = 48
    }
}
