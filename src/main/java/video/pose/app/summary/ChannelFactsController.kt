package video.pose.app.summary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and memory reconciliation behind the channel facts sheet. Every
 * asynchronous write carries the generation from the moment it started:
 * account changes and group swaps advance it, so late answers are ignored.
 */
class ChannelFactsController(
    internal val remote: ChannelFactsRemote,
    private val scope: CoroutineScope,
    /** Fires after a deletion or restore the remote confirmed. */
    internal val onChanged: () -> Unit = {},
) {
    private val _state = MutableStateFlow(ChannelFactsState())

    /** The sheet's whole state. */
    val state: StateFlow<ChannelFactsState> = _state.asStateFlow()

    // Advanced only by group() and accountChanged(). Each coroutine captures it at launch and
    // drops its result if it changed in the meantime.
    private var generation = 0L
    private var readJob: Job? = null
    private var deleting: Job? = null
    private val failedDeletes = mutableSetOf<String>()

    /** Point at another group, starting from a fresh state for it. */
    fun group(group: String?) {
        // Selecting the same group again keeps its rows and any pending undo. Only a real change
        // advances the generation.
        if (_state.value.group == group) return
        generation++
        readJob?.cancel()
        _state.value = ChannelFactsState(group = group)
    }

    /** The account changed. Everything in flight answers for nobody. */
    fun accountChanged() {
        generation++
        readJob?.cancel()
        // The group survives an account change, but its rows, flags and undo slot do not.
        _state.value = ChannelFactsState(group = _state.value.group)
    }

    /** Show the sheet for the owned group and read its facts. */
    fun open() {
        if (_state.value.group == null) return
        // A fact deleted before the last close can no longer be undone.
        _state.update { it.copy(open = true, deleted = null, deleteFailed = false) }
        read(refresh = false)
    }

    /** The sheet is gone. Its rows stay, so the next open shows them while reading again. */
    fun close() {
        readJob?.cancel()
        // The cancelled read will not clear these flags, so they are reset here.
        _state.update { it.copy(open = false, loading = false, refreshing = false, deleted = null) }
    }

    fun refresh() = read(refresh = true)

    private fun read(refresh: Boolean) {
        val group = _state.value.group ?: return
        val startedAt = generation
        readJob?.cancel()
        // The full loading state appears only on a first read with no rows. A refresh with rows on
        // screen sets only refreshing.
        _state.update { it.copy(loading = !refresh && it.facts.isEmpty(), refreshing = refresh) }
        readJob = scope.launch {
            val fetched = remote.facts(group)
            // A group swap or account change during the fetch discards this answer.
            if (startedAt != generation) return@launch
            _state.update { current ->
                if (fetched is ChatFetch.Answer) {
                    current.copy(loading = false, refreshing = false, failed = false, facts = fetched.answer)
                } else {
                    // The rows already on screen stay; only an empty list
                    // becomes a failure.
                    current.copy(loading = false, refreshing = false, failed = current.facts.isEmpty())
                }
            }
        }
    }

    /** Remove one fact, optimistically; on failure the fact comes back. */
    fun delete(fact: ChannelFact) {
        val group = _state.value.group ?: return
        val startedAt = generation
        _state.update { state ->
            state.copy(facts = state.facts.filterNot { it.id == fact.id }, deleted = fact, deleteFailed = false)
        }
        failedDeletes -= fact.id
        deleting = scope.launch {
            val result = remote.deleteFact(group, fact.id)
            if (result !is ChatFetch.Answer) failedDeletes += fact.id
            if (startedAt != generation) return@launch
            if (result is ChatFetch.Answer) {
                onChanged()
            } else {
                _state.update { state ->
                    // Put the fact back in order and drop its undo slot.
                    val memory = (state.facts + fact).distinctBy { it.id }.sortedByDescending { it.at }
                    state.copy(
                        facts = memory,
                        deleted = state.deleted?.takeIf { it.id != fact.id },
                        deleteFailed = true,
                    )
                }
            }
        }
    }

    fun undoDelete() {
        val group = _state.value.group ?: return
        val fact = _state.value.deleted ?: return
        val startedAt = generation
        _state.update { state ->
            val facts = (state.facts + fact).distinctBy { it.id }.sortedByDescending { it.at }
            state.copy(facts = facts, deleted = null)
        }
        // Wait for the pending delete before asking for the restore.
        val pending = deleting
        scope.launch {
            pending?.join()
            // A delete the remote refused left the fact in place; there is nothing to restore.
            if (fact.id in failedDeletes) return@launch
            val result = remote.restoreFact(group, fact.id)
            if (startedAt != generation) return@launch
            if (result is ChatFetch.Answer) {
                onChanged()
            } else {
                _state.update { state ->
                    // Withdraw the restored row.
                    state.copy(facts = state.facts.filterNot { it.id == fact.id }, deleteFailed = true)
                }
            }
        }
    }

    /** The UI consumed the undo slot; forgetting here prevents a second Undo. */
    fun deletedShown(fact: ChannelFact) {
        _state.update { state ->
            state.copy(deleted = state.deleted.takeIf { it?.id != fact.id })
        }
    }

    /** The UI consumed a delete failure. */
    fun failureShown() = _state.update { it.copy(deleteFailed = false) }
}
