package video.pose.app.album

/**
 * Access-ordered LRU set of stem keys, capped at 64 entries.
 */
internal class CosStemsCache : LinkedHashMap<String, Unit>(16, 0.75f, true) {
    /**
     * Inserting a 65th key evicts the least recently read or written one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>) = size > 64
}
