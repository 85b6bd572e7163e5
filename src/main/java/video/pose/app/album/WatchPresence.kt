package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WatchPresence {
    /**
     * Tracking the same token again replaces its callback.
     */
    private val sessions = ConcurrentHashMap<Any, () -> Boolean>()
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision

    /** While set, `present` reports true regardless of the tracked sessions. */
    @Volatile
    var restorePending: Boolean = false
        set(value) {
            // Setting the same value again bumps no revision.
            if (field == value) return
            field = value; changed()
        }

    /** Registers a session whose callback tells whether it is still engaged. */
    fun track(token: Any, engaged: () -> Boolean) { sessions[token] = engaged; changed() }

    fun release(token: Any) {
        // Releasing an unknown or already released token signals nothing.
        if (sessions.remove(token) != null) changed()
    }

    /**
     * The counter always grows, so StateFlow, which drops equal values, emits on every call.
     */
    fun changed() { revision.value += 1 }

    /** A failing callback is treated as present. */
    val present: Boolean get() =
        restorePending || sessions.values.any { runCatching(it).getOrDefault(true) }
}
