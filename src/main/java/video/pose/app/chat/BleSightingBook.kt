package video.pose.app.chat

import video.pose.app.nearby.ble.BleChatSighting

/**
 * The phone-local book of BLE chat sightings. Each [BleChatSighting] is folded into a dialable
 * [ChatEndpoint.Ble] keyed by its `shortId`, and entries age out on the phone's own clock after
 * [ttlMs] or once a different inquiry generation is asked for.
 *
 * [nowMs] is a seam (tests inject); one lock guards the book.
 */
class BleSightingBook(
    private val nowMs: () -> Long,
    private val ttlMs: Long = TTL_MS,
) {
    private class Entry(val endpoint: ChatEndpoint.Ble, val atMs: Long)

    private val entries = HashMap<String, Entry>()

    /** Fold one scan result. Latest wins per shortId. */
    @Synchronized
    fun seen(s: BleChatSighting, generation: Long) = add(
        ChatEndpoint.Ble(s.address, s.psm, s.shortId, s.rssi, s.onCodedPhy, generation),
    )

    /** Direct fold, for callers that already hold the endpoint. */
    @Synchronized
    fun add(endpoint: ChatEndpoint.Ble) {
        /**
         * Stamped with the local receipt time, so a repeat sighting restarts its age. It also
         * replaces an earlier entry even when the generation differs.
         */
        entries[endpoint.shortId] = Entry(endpoint, nowMs())
    }

    /** The endpoints heard within the TTL that belong to the given inquiry [generation],
     *  dropping the rest. */
    @Synchronized
    fun fresh(generation: Long): List<ChatEndpoint.Ble> {
        val cutoff = nowMs() - ttlMs
        // Pruning happens only here and in clear(). With now 100_000 and the default TTL, an entry
        // stamped 40_000 stays and 39_999 goes. Asking for any other generation drops every entry.
        entries.values.removeAll { it.atMs < cutoff || it.endpoint.generation != generation }
        return entries.values.map { it.endpoint }
    }

    @Synchronized
    fun clear() = entries.clear()

    companion object {
        /** Default sighting lifetime. */
        const val TTL_MS = 60_000L
    }
}
