package video.pose.app.album

import video.pose.core.cloud.CosOriginalWriteScope

// Access-ordered LRU of write scopes keyed by their request parameters, capped at 64 entries.
internal class FaceScopeCache : LinkedHashMap<Map<String, String>, CosOriginalWriteScope>(16, 0.75f, true) {
    /**
     * Lookups refresh order too, so past 64 the least recently used scope goes.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Map<String, String>, CosOriginalWriteScope>) = size > 64
}
