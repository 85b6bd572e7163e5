package video.pose.app.ui.album.player.comments

/** In-memory store: contents live only as long as the process. */
internal class MemoryDraftStorage : DraftStorage {
    /**
     * A put on an existing key replaces the value but keeps its original position.
     */
    val map = LinkedHashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String) { map[key] = value }
    override fun remove(key: String) { map.remove(key) }
}
