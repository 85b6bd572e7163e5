package video.pose.app.ui.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory clipboard for the folder grid. It is a process-level singleton,
 * not grid-local state, and is client-only — nothing is persisted.
 *
 * Each copy records the scope it was copied from in [Content.scope].
 */
object LibraryClipboard {

    /**
     * The contents of one copy. [runs] carry any batches that travel WITH the
     * copied material.
     */
    data class Content(
        val scope: String,
        /** The folder the selection was copied from; null = root. */
        val fromFolder: String?,
        val refs: List<String> = emptyList(),
        val folders: List<String> = emptyList(),
        val runs: List<ClipboardRun> = emptyList(),
    ) {
        /**
         * Runs do not count, so a copy holding only runs is treated as empty.
         */
        val size: Int get() = refs.size + folders.size
    }

    /**
     * Writes go only through copy and clear; observers get the read-only flow.
     */
    private val held = MutableStateFlow<Content?>(null)
    val content: StateFlow<Content?> = held.asStateFlow()

    /** Replace the clipboard with [content] (an empty selection is ignored). */
    fun copy(content: Content) {
        // An empty copy leaves the previous content in place.
        if (content.size > 0) held.value = content
    }

    fun clear() {
        held.value = null
    }
}
