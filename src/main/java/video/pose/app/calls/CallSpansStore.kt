package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Caches call spans per group and refreshes them from the server on demand,
 * retrying with backoff while any span is still processing.
 */
class CallSpansStore(
    private val remote: CallsRemote,
    private val scope: CoroutineScope,
    /** Delays between retries while spans are still processing. */
    internal val backoffMs: List<Long> = SPAN_BACKOFF_MS,
    /** Invoked after a refresh that changed a cached span list. */
    private val onSpansChanged: () -> Unit = {},
) {
    private val _spans = MutableStateFlow<Map<String, List<CallSpan>>>(emptyMap())
    val spans: StateFlow<Map<String, List<CallSpan>>> = _spans.asStateFlow()

    // Generation last watched per group.
    private val watched = HashMap<String, Long>()
    // Pending retry job per group while its spans are still processing.
    private val retries = HashMap<String, Job>()
    // Incremented on each refreshAll().
    private val _hints = MutableStateFlow(0)
    val hints: StateFlow<Int> = _hints.asStateFlow()

    /** Start watching a group at the given generation. */
    fun watch(group: String, generation: Long) {
        // A group never watched reads as null, which never equals a generation, so the first watch
        // always fetches and re-watching the same generation does nothing.
        val first: Boolean
        synchronized(watched) {
            first = watched[group] != generation
            watched[group] = generation
        }
        // Fetch only when the watched generation changed.
        if (first) refresh(group, generation)
    }

    suspend fun transcript(spanId: String, lang: String?): SpanTranscript? =
        (remote.spanTranscript(spanId, lang) as? CallReply.Ok)?.value

    fun drop(callId: String) {
        // Groups keep their entries even when filtering leaves them empty.
        _spans.value = _spans.value.mapValues { (_, list) -> list.filter { it.callId != callId } }
    }

    fun refreshAll() {
        _hints.value = _hints.value + 1
        // Copies the map under the lock so each refresh launches without holding it.
        HashMap(synchronized(watched) { HashMap(watched) }).forEach { (id, gen) -> refresh(id, gen) }
    }

    // Refreshes only the watched groups whose cached spans are still processing.
    fun recheckProcessing() {
        HashMap(synchronized(watched) { HashMap(watched) }).forEach { (id, gen) ->
            if (_spans.value[id].orEmpty().any { it.processing }) refresh(id, gen)
        }
    }

    internal fun refresh(callId: String, generation: Long, attempt: Int = 0) {
        // Cancels any pending retry so an outside refresh restarts the backoff at attempt 0.
        synchronized(retries) { retries.remove(callId)?.cancel() }
        scope.launch {
            val reply = remote.spans(callId, generation)
            if (reply is CallReply.Ok) {
                var prev: List<CallSpan>? = null
                // The update lambda can run more than once under contention, so prev keeps the map
                // from the run that was committed.
                _spans.update {
                    prev = it[callId]
                    it + (callId to reply.value.spans)
                }
                val old = prev
                // Notify only when the set of span keys changed; listener failures are swallowed.
                if (old != null && spanKeys(old) != spanKeys(reply.value.spans)) {
                    runCatching { onSpansChanged() }
                }
            }
            // Schedule the next attempt while any span is still processing.
            val stillProcessing = _spans.value[callId].orEmpty().any { it.processing }
            synchronized(retries) {
                // Cancels again inside the lock so each group keeps at most one pending retry.
                retries.remove(callId)?.cancel()
                // With three delays, attempts 0 to 2 schedule a retry and attempt 3 stops.
                if (stillProcessing && attempt < backoffMs.size) {
                    retries[callId] = scope.launch {
                        delay(backoffMs[attempt])
                        refresh(callId, generation, attempt + 1)
                    }
                }
            }
        }
    }

    // Identity of each span (id, runId, archiveStatus) for change detection.
    private fun spanKeys(list: List<CallSpan>) =
        list.map { Triple(it.id, it.runId, it.archiveStatus) }.toSet()

    /**
     * Playable parts of a span's media in playback order, or null when the
     * media could not be resolved or has no playable parts.
     */
    suspend fun media(spanId: String): List<SpanPart>? = mediaOf(spanId)?.let(::partsOf)

    /** Resolved media for a span, or null when the request failed. */
    suspend fun mediaOf(spanId: String): SpanMedia? =
        (remote.spanMedia(spanId) as? CallReply.Ok)?.value

    /** Non-empty parts in playback order, or null when nothing is playable. */
    fun partsOf(media: SpanMedia): List<SpanPart>? =
        media.parts.filter { it.url.isNotEmpty() }.sortedBy { it.offsetMs }.takeIf { it.isNotEmpty() }

    companion object {
        // ~105 s total retry window.
        val SPAN_BACKOFF_MS = listOf(15_000L, 30_000L, 60_000L)
    }
}
