package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Call history per group, fetched from [remote]. */
class CallHistoryStore(
    private val remote: CallsRemote,
    private val scope: CoroutineScope,
) {
    private val _items = MutableStateFlow<Map<String, List<CallHistoryItem>>>(emptyMap())
    val items: StateFlow<Map<String, List<CallHistoryItem>>> = _items.asStateFlow()

    // The generation again, so one bulk fetch per (group, generation).
    private val watched = HashMap<String, Long>()

    /**
     * A repeat call with the same generation fetches nothing; a new generation replaces the stored
     * one and fetches again.
     */
    fun watch(group: String, generation: Long) {
        synchronized(watched) {
            if (watched[group] == generation) return
            watched[group] = generation
        }
        refresh(group, generation)
    }

    fun refreshAll() {
        // Copied under the lock so the refreshes below run without holding it, and watch can
        // change the map meanwhile.
        val all = synchronized(watched) { HashMap(watched) }
        for ((group, generation) in all) refresh(group, generation)
    }

    /**
     * Deletes [callIds] from [group] in chunks of 200, then refreshes every
     * watched group and [spans], and drops the deleted calls from [spans].
     */
    suspend fun deleteCalls(group: String, callIds: List<String>, spans: CallSpansStore? = null): RecordingResult {
        // Duplicates are removed so an id is sent once and lands in only one chunk.
        val ids = callIds.distinct()
        if (ids.isEmpty()) return RecordingResult.DONE
        var worst = RecordingResult.DONE
        val gone = ArrayList<String>()
        for (part in ids.chunked(200)) {
            val result = when (val r = remote.entriesDelete(group, part)) {
                is CallReply.Ok -> RecordingResult.DONE
                is CallReply.Refused -> if (r.code == "call_live")
                    RecordingResult.LIVE else RecordingResult.FAILED
                else -> RecordingResult.OFFLINE
            }
            // Only what the server removed leaves the screen, and a failure
            // reports the first one, not the last.
            if (result == RecordingResult.DONE) gone.addAll(part)
            else if (worst == RecordingResult.DONE) worst = result
        }
        // Runs even when some chunks failed, since earlier chunks may already be gone on the
        // server.
        refreshAll()
        spans?.refreshAll()
        for (id in gone) spans?.drop(id)
        return worst
    }

    /**
     * Fire and forget: the fetch runs on scope, and the caller does not wait for it.
     */
    private fun refresh(group: String, generation: Long) {
        scope.launch {
            (remote.history(group, generation) as? CallReply.Ok)?.let {
                // Only this group's entry is replaced; any other reply leaves the old list in
                // place.
                _items.update { m ->
                    if (synchronized(watched) { watched[group] != generation }) m
                    else m + (group to it.value.items)
                }
            }
        }
    }
}
