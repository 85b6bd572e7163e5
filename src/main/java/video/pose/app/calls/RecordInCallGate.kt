package video.pose.app.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Record-in-call gate: a recording start requested while in a call is held
// as pending until the user confirms or cancels it; outside a call the start
// runs straight away.
internal class RecordInCallGate(private val inCall: () -> Boolean) {
    private val held = MutableStateFlow<(() -> Unit)?>(null)
    val pending: StateFlow<(() -> Unit)?> = held

    fun request(start: () -> Unit) {
        // A second request during a call replaces the held start, so the earlier one never runs.
        if (inCall()) held.value = start else start()
    }

    // Take the held action and clear it before running, so the action
    // does not see itself pending.
    fun confirm() {
        val action = held.value
        held.value = null
        action?.invoke()
    }

    /**
     * Drops the held start without running it.
     */
    fun cancel() {
        held.value = null
    }
}
