/*
 * Keeps a per-id map of talk translations for the current group and language, fetched in batches
 * for the visible ids. setVisible and onHint call ask, which runs at most one fetch job at a time.
 * Requests made while that job runs fold into a single rerun, started from the job's finally
 * block. Changing group or language clears the map. An Off answer stops all later fetching.
 */
package video.pose.app.speech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TalkTranslationsController(
    private val remote: TalkTranslationsRemote,
    private val scope: CoroutineScope,
    val enabled: StateFlow<Boolean>,
    private val language: () -> String,
) {
    private val _items = MutableStateFlow<Map<String, TalkTranslation>>(emptyMap())
    val items: StateFlow<Map<String, TalkTranslation>> = _items.asStateFlow()

    var lang: String = language()
        private set

    private var group: String? = null
    private var visible: List<String> = emptyList()
    private var asking: Job? = null
    /**
     * Set when ask is called while a fetch job is active, so that the finished job starts one more
     * pass.
     */
    private var again = false
    /**
     * ORed across all calls that were folded in, so a single onHint request is not lost among
     * plain calls.
     */
    private var againPending = false
    /**
     * Nothing here clears this flag, so after an Off answer every later ask returns early.
     */
    private var off = false

    fun setVisible(group: String, ids: List<String>) {
        if (this.group != group) {
            this.group = group
            // With the same group the known items stay, and only ids not yet in the map are
            // fetched.
            _items.value = emptyMap()
        }
        visible = ids
        ask(false)
    }

    fun forget(ids: Collection<String>) {
        scope.launch {
            // The map is replaced only when it holds one of the ids, so nothing changes and
            // nothing is emitted otherwise.
            if (ids.any { _items.value.containsKey(it) }) _items.value = _items.value - ids.toSet()
        }
    }

    fun stop() {
        visible = emptyList()
        // The cancelled job's finally block sees that asking no longer points to it, so it starts
        // no rerun.
        asking?.cancel()
        asking = null
        again = false
        againPending = false
    }

    fun onHint() {
        scope.launch { ask(true) }
    }

    private fun ask(pending: Boolean) {
        val now = language()
        if (now != lang) {
            lang = now
            _items.value = emptyMap()
        }
        if (off || !enabled.value || visible.isEmpty()) return
        val running = asking
        if (running?.isActive == true) {
            again = true
            againPending = againPending || pending
            return
        }
        val known = _items.value
        val wanted =
            visible.filter { id ->
                val translation = known[id]
                // Example: a is known as ready, b is known as PENDING, c is unknown. A plain call
                // fetches only c, and onHint fetches b and c.
                translation == null || (pending && translation.status == TalkTranslationStatus.PENDING)
            }
        val g = group ?: return
        if (wanted.isEmpty()) return
        val l = lang
        asking =
            scope.launch {
                val job = coroutineContext[Job]
                try {
                    // For example, 120 ids go out as queries of 50, 50 and 20 ids.
                    for (ids in wanted.chunked(50)) {
                        when (val answer = remote.query(g, l, ids)) {
                            is TalkTranslationsFetch.Items -> {
                                // Drop answers for a language or group that is no longer current.
                                if (l != lang || g != group) continue
                                // The map is copied again for each chunk, so removals by forget
                                // between chunks are kept.
                                val next = _items.value.toMutableMap()
                                for (id in ids) {
                                    val translation = answer.items[id]
                                    if (translation != null) {
                                        next[id] = translation
                                    } else {
                                        // Missing from the answer: forget what was known for it.
                                        next.remove(id)
                                    }
                                }
                                _items.value = next
                            }
                            TalkTranslationsFetch.Transient -> return@launch
                            TalkTranslationsFetch.Off -> {
                                off = true
                                return@launch
                            }
                        }
                    }
                } finally {
                    // A job that stop or a newer job has replaced leaves the state alone.
                    if (asking === job) {
                        asking = null
                        if (again) {
                            val p = againPending
                            again = false
                            againPending = false
                            ask(p)
                        }
                    }
                }
            }
    }
}
