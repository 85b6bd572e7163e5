package video.pose.app.chat

import kotlinx.coroutines.flow.StateFlow

// Source for the chat bin: its state, loading it, and restoring, purging or
// emptying entries.
interface ChatBinSource {
    /**
     * As a StateFlow, a new collector first gets the latest state.
     */
    val state: StateFlow<ChatBinState>
    fun load()
    fun restore(refs: List<EntryRef>)
    fun purge(refs: List<EntryRef>)
    fun empty()
    // Frees whatever the source holds; nothing by default.
    fun release() {}
}
