/*
 * Brings capture back once the activity is visible and the gate promotes, then stays in a final
 * DONE state. Each attempt holds a gate reservation and runs under a mutex, so attempts run one at
 * a time, while onVisible feeds visibility from elsewhere. Each outcome goes to the diagnostics
 * callback and can be read back through status().
 */
package video.pose.app.camera

import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CaptureForegroundRecovery(
    private val gate: CaptureForegroundGate,
    private val startTicks: () -> Unit,
    private val recover: suspend () -> Unit,
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    enum class State { WAITING_VISIBLE, REFUSED, DONE }

    @Volatile
    var state: State = State.WAITING_VISIBLE
        private set

    @Volatile
    var reason: String? = null
        private set

    val done: Boolean
        get() = state == State.DONE

    @Volatile
    private var visible: Boolean = false

    private val serial = Mutex()

    fun onVisible(isVisible: Boolean) {
        visible = isVisible
    }

    /** Attempts recovery. Returns true once done. */
    suspend fun attempt(origin: String): Boolean =
        gate.reserve().use {
            // The reservation is taken before the mutex and released only after it, so a queued
            // caller already holds its reservation while waiting.
            serial.withLock { attemptLocked(origin) }
        }

    private suspend fun attemptLocked(origin: String): Boolean {
        // Once DONE, later calls return true without touching the gate or calling recover again.
        if (state == State.DONE) return true

        if (!visible) {
            state = State.WAITING_VISIBLE
            reason = "activity_not_visible"
            diagnostics(
                "recovery_waiting",
                mapOf("origin" to origin, "reason" to reason),
            )
            return false
        }

        // Any outcome other than Promoted sets REFUSED with the outcome's label as reason, and a
        // later attempt can retry.
        val outcome = gate.ensurePromoted(false)
        if (outcome !is CaptureForegroundGate.Outcome.Promoted) {
            state = State.REFUSED
            reason = outcome.label
            diagnostics(
                "recovery_refused",
                mapOf("origin" to origin, "reason" to reason),
            )
            return false
        }

        // recover runs before startTicks; if either throws, state keeps its earlier value and no
        // done diagnostic is sent.
        recover()
        startTicks()
        state = State.DONE
        reason = null
        diagnostics(
            "recovery_done",
            mapOf("origin" to origin, "generation" to outcome.generation),
        )
        return true
    }

    fun status(): Map<String, Any?> = mapOf(
        "state" to state.name.lowercase(Locale.ROOT),
        "reason" to reason,
        "visible" to visible,
    )
}
