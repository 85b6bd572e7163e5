/*
 * Holds the call inbox as a state flow. hint starts one background drain that rereads the remote
 * inbox while hints keep arriving. Each successful read replaces the sorted list and notifies
 * listeners, while apply merges one call by id.
 */
package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallsStore(private val remote: CallsRemote, private val scope: CoroutineScope) {

    private val _state = MutableStateFlow(CallsState())
    val state: StateFlow<CallsState> = _state.asStateFlow()

    private val turn = Mutex()
    private var job: Job? = null
    /**
     * Set by a hint arriving mid-drain so one more read follows; several such hints yield one
     * extra read.
     */
    private var again = false

    // Called after each successful inbox read; a failing listener does not stop the others.
    private var listeners: List<(CallsState) -> Unit> = emptyList()

    fun onChange(listener: (CallsState) -> Unit) { listeners = listeners + listener }

    fun hint() {
        synchronized(this) {
            val j = job
            if (j == null || !j.isActive) {
                job = scope.launch { drain() }
                return
            }
            again = true
        }
    }

    /**
     * Replaces the entry with the same id and keeps its ring; with 5 held, an incoming 5 replaces
     * it, an incoming 4 is ignored, and a call that is not live is dropped.
     */
    fun apply(call: CallSnapshot) {
        val current = _state.value
        val rest = current.items.filterNot { it.call.callId == call.callId }
        val existing = current.items.firstOrNull { it.call.callId == call.callId }
        // An older revision than the one already held leaves the state untouched.
        _state.value =
            if (existing != null && existing.call.revision > call.revision) current
            else if (call.live) current.copy(items = rest + CallInboxItem(call, existing?.ring))
            else current.copy(items = rest)
    }

    private suspend fun drain() {
        do {
            read()
            // Clearing job under the lock that reads again means a later hint either sets again in
            // time or launches a new drain.
            val more = synchronized(this) {
                val more = again
                again = false
                if (!more) job = null
                more
            }
        } while (more)
    }

    private suspend fun read() = turn.withLock {
        val inbox = remote.inbox()
        // A failed reply keeps the previous state and calls no listener.
        if (inbox !is CallReply.Ok) return@withLock
        val next = CallsState(
            inbox.value.items.sortedBy { it.call.createdAt },
            true,
            inbox.value.serverTime,
        )
        _state.value = next
        listeners.forEach { runCatching { it(next) } }
    }
}
