package video.pose.app.album

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** This host's recording destination per channel: a folder id or the demo
 *  fallback. The stored value is `demo`, `demo:<folder-id>` or the folder id
 *  itself. */
class RecordFolders(context: Context) {

    private val prefs = context.getSharedPreferences("pose-record-folders", Context.MODE_PRIVATE)
    /**
     * Entries that are not strings or fall outside the stored-value vocabulary are skipped when
     * loading, but they stay in prefs until that channel is saved again.
     */
    private val state = MutableStateFlow(
        prefs.all.mapNotNull { (k, v) -> (v as? String)?.takeIf { stored(it) }?.let { k to it } }.toMap(),
    )

    companion object {
        const val DEMO = "demo"
        private const val DEMO_PREFIX = "demo:"

        /** Folder id format: `cat_` or `fld_` followed by 16 lowercase hex digits. */
        private val FORMAT = Regex("(cat|fld)_[0-9a-f]{16}")

        fun valid(value: String): Boolean = FORMAT.matches(value)

        /** The stored-value vocabulary: `demo`, a valid folder id, or
         *  `demo:<valid folder id>`. Anything else found in prefs is dropped
         *  at read time. */
        private fun stored(value: String): Boolean =
            value == DEMO || valid(value) || (value.startsWith("$DEMO_PREFIX") && valid(value.removePrefix(DEMO_PREFIX)))

        /** A decoded destination for one channel from the stored-value
         *  vocabulary; a missing value or anything outside it decodes as no
         *  folder and not demo. The `demo:<folder-id>` form keeps the
         *  remembered folder alongside the demo flag. */
        fun decode(value: String?): RecordDestination = when {
            // This check must come before the prefix branch. Otherwise `demo:` followed by a
            // malformed id would decode as demo with that text as the folder.
            value != null && !stored(value) -> RecordDestination(null, demo = false)
            value == DEMO -> RecordDestination(null, demo = true)
            value?.startsWith(DEMO_PREFIX) == true ->
                RecordDestination(value.removePrefix(DEMO_PREFIX), demo = true)
            else -> RecordDestination(value, demo = false)
        }
    }

    /** channel → destination, decoded from the current state on every read.
     *  Channels with no selection decode as no folder, not demo. */
    fun destination(channel: String?): RecordDestination = decode(channel?.let { state.value[it] })

    /** channel → stored destination value. */
    val destinations: StateFlow<Map<String, String>> = state.asStateFlow()

    /**
     * Null clears the selection, and the channel then decodes as no folder and not demo.
     */
    fun set(channel: String, folder: String?) = save(channel, folder)

    /** Selects demo for the channel, optionally remembering a folder as
     *  `demo:<folder-id>`. */
    fun setDemo(channel: String, folder: String? = null) =
        save(channel, folder?.let { DEMO_PREFIX + it } ?: DEMO)

    private fun save(channel: String, value: String?) {
        // An out-of-vocabulary value throws before anything changes, so memory and prefs stay in
        // step. This applies to a malformed id passed to set or setDemo.
        require(value == null || stored(value))
        // A new map is assigned so collectors are notified. Saving the same value again emits
        // nothing, because StateFlow compares by equality.
        state.value = state.value.toMutableMap().apply {
            if (value == null) remove(channel) else put(channel, value)
        }
        // apply() writes in the background. Memory is updated first, so reads see the change at
        // once.
        prefs.edit().apply {
            if (value == null) remove(channel) else putString(channel, value)
        }.apply()
    }
}
