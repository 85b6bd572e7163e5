package video.pose.app.ui.media

/** Media search's (query, filters), parked under a key so search can reopen as it was left.
 *  Holds a single entry. */
internal object MediaSearchKeep {
    class Kept(val key: String, val query: String, val filters: MediaFilters)

    /**
     * A single slot: put overwrites any earlier entry, and take empties it even when the key does
     * not match.
     */
    private var kept: Kept? = null

    fun put(key: String, query: String, filters: MediaFilters) {
        kept = Kept(key, query, filters)
    }

    /** Consume the kept state for [key]; null unless one was parked for it. */
    fun take(key: String): Kept? = kept?.takeIf { it.key == key }.also { kept = null }

    fun clear() {
        kept = null
    }
}
