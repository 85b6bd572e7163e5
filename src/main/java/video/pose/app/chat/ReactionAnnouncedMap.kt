package video.pose.app.chat

/**
 * The announced-reactions set, bounded: the eldest entry is evicted
 * once the map grows past 64 entries.
 */
internal class ReactionAnnouncedMap : LinkedHashMap<String, Boolean>() {
    /**
     * LinkedHashMap checks this after every put, so the 65th insert drops the first-inserted key
     * and 64 remain.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, Boolean>?,
    ): Boolean =
        size > 64
}
