package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import video.pose.app.ui.talk.TalkNotice

/**
 * The bin of soft-deleted entries: the paged read listing them, and the
 * batches that delete, restore or purge them.
 */
class ChatEntriesController(
    private val remote: ChatRemote,
    private val store: ChatStore,
    private val sync: ChatSync,
    private val selection: suspend () -> Pair<String, Long>?,
    private val onCalls: () -> Unit,
    private val notice: (TalkNotice) -> Unit,
    private val scope: CoroutineScope,
    private val report: (String) -> Unit = {},
) : ChatBinSource {

    private val _state = MutableStateFlow(ChatBinState())
    override val state: StateFlow<ChatBinState> = _state.asStateFlow()

    // Written by load and release and read by onEntriesChanged, which may run on different
    // threads.
    @Volatile
    private var watching = false

    /** Reads the bin of the selected group page by page. */
    override fun load() {
        // Set before the read starts, so later changes reload even when this read finds no
        // selection.
        watching = true
        scope.launch {
            val (group, _) = selection() ?: return@launch
            val current = _state.value
            // Rows already shown for the same group stay visible while this
            // reads.
            val prior = if (current.group == group) current.items else emptyList()
            _state.value = ChatBinState(group, prior, loading = true)
            val all = mutableListOf<BinItem>()
            // Bounded, so a server that never runs out of pages cannot keep
            // the read going.
            var after: String? = null
            var pages = 0
            do {
                when (val answer = remote.bin(group, after)) {
                    is EntriesAnswer.Ok -> {
                        all += answer.value.items
                        after = answer.value.next
                    }
                    EntriesAnswer.Offline, is EntriesAnswer.Refused -> {
                        // The error state keeps the pages read so far.
                        _state.value = ChatBinState(group, all, failed = true)
                        return@launch
                    }
                }
                pages++
            } while (after != null && pages < MAX_PAGES)
            _state.value = ChatBinState(group, all)
        }
    }

    /** Stops [onEntriesChanged] from reloading the bin. */
    override fun release() {
        watching = false
    }

    /** Reloads the bin while it is being watched. */
    fun onEntriesChanged() {
        if (watching) load()
    }

    override fun restore(refs: List<EntryRef>) = batch(EntryOp.RESTORE, refs)

    override fun purge(refs: List<EntryRef>) = batch(EntryOp.PURGE, refs)

    override fun empty() {
        scope.launch {
            val (group, generation) = selection() ?: return@launch
            // Purges the whole bin of the group rather than a list of refs.
            if (run(EntryOp.PURGE, group, generation, emptyList(), all = true)) {
                // The bin is reloaded only when the purge succeeded.
                load()
            }
        }
    }

    /** Deletes [refs] in [group]. Messages the server has not yet sequenced
     *  are withdrawn from the outbox first; those withdrawn leave the batch,
     *  while those the outbox held back are sent with it. */
    fun delete(refs: List<EntryRef>, group: String) {
        scope.launch {
            val selected = selection()
            // If the selected group changed since the rows were picked, nothing is sent.
            if (selected == null || selected.first != group) {
                notice(TalkNotice.GROUP_CHANGED)
                return@launch
            }
            val (current, generation) = selected
            // Non-call refs with no stored message, or with no server sequence yet, count as
            // unsent.
            val unsent = refs.filter { !it.isCall && store.message(it.id)?.serverSeq == null }.map { it.id }
            // The outbox is only asked when something is unsent.
            val held = if (unsent.isEmpty()) emptyList() else sync.cancelUnsent(current, generation, unsent)
            // Drops only refs of type "message" that the outbox withdrew; refs it held back stay
            // and are sent to the server, and duplicates are removed.
            val sent = refs.filter { !(it.type == "message" && it.id in unsent && it.id !in held) }.distinct()
            for (chunk in sent.chunked(200)) {
                // At most 200 refs per request; the chunks after a failed one are never sent.
                if (!run(EntryOp.DELETE, current, generation, chunk)) return@launch
            }
        }
    }

    private fun batch(op: EntryOp, refs: List<EntryRef>) {
        scope.launch {
            val (group, generation) = selection() ?: return@launch
            // Chunked into requests of at most 200 refs; stops at the first
            // failed chunk.
            refs.distinct().chunked(200).all { run(op, group, generation, it) }
            // Reloads whether or not every chunk succeeded.
            load()
        }
    }

    private suspend fun run(
        op: EntryOp,
        group: String,
        generation: Long,
        refs: List<EntryRef>,
        all: Boolean = false,
    ): Boolean {
        val outcome = remote.entriesBatch(op, group, refs, all)
        if (outcome !is EntriesAnswer.Ok) {
            // Only refusals carry a code to log; offline just shows its notice.
            if (outcome is EntriesAnswer.Refused) {
                report("event=chat entries ${op.wire} refused code=${outcome.code}")
            }
            notice(
                when (outcome) {
                    is EntriesAnswer.Refused -> when (outcome.code) {
                        "call_live" -> TalkNotice.ENTRY_LIVE
                        "channel_archived", "group_changed", "not_member" -> TalkNotice.CHANNEL_ARCHIVED
                        else -> TalkNotice.ENTRY_FAILED
                    }
                    else -> TalkNotice.NEED_NETWORK
                },
            )
            return false
        }
        // Calls are not kept in the message store.
        val messages = refs.filterNot { it.isCall }.map { it.id }
        when (op) {
            EntryOp.PURGE -> store.removeEntries(group, generation, messages, purge = true)
            EntryOp.DELETE -> store.removeEntries(group, generation, messages, purge = false)
            EntryOp.RESTORE -> {
                if (messages.isNotEmpty()) {
                    // A failed restore read is only reported; the batch still counts as done.
                    if (!sync.restoreMessages(group, generation, messages)) {
                        report("event=chat entries restore read failed n=${messages.size}")
                    }
                }
            }
        }
        // Calls and a whole-bin purge change what onCalls shows, since the message store holds no
        // calls.
        if (refs.any { it.isCall } || all) {
            onCalls()
        }
        return true
    }
    private companion object {
        /** Upper bound on the pages read by one load. */
        const val MAX_PAGES = 10
    }
}
