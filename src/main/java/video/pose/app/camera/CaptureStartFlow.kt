package video.pose.app.camera

import java.util.concurrent.atomic.AtomicLong

/**
 * Runs one admitted recorder start. After every await it checks again that
 * no stop has invalidated the admission it began under.
 *
 * Every side effect is passed in as a lambda.
 */
internal class CaptureStartFlow(
    private val gate: CaptureForegroundGate,
    private val recovery: CaptureForegroundRecovery,
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    /**
     * Monotonic and never reset: a counter, not a latch. A start does
     * not need to remember that an older stop existed — only that it is
     * not the same stop it began under.
     */
    private val epoch = AtomicLong()

    /** The epoch at the instant a start was admitted. */
    class Admission internal constructor(internal val epoch: Long)

    // Admissions taken after an invalidate carry the new epoch and stay valid.
    fun admit() = Admission(epoch.get())

    /** Invalidates every admission handed out so far. */
    fun invalidate() {
        epoch.incrementAndGet()
    }

    // Any invalidate after admit fails this check: admitted at epoch 3, one stop makes it 4, and 3
    // != 4.
    fun isValid(admission: Admission): Boolean = admission.epoch == epoch.get()

    /**
     * One admitted start, front to back.
     *
     * If promotion, [bind] or [begin] fails, [abandon] is handed what
     * [plan] produced before the error is rethrown.
     */
    suspend fun <P, R> run(
        admission: Admission,
        needMicrophone: Boolean,
        plan: suspend () -> P,
        bind: suspend (P) -> Unit,
        begin: suspend (P) -> R,
        abandon: (P) -> Unit,
    ): R {
        // The reservation stays held through begin and is released on every exit, including a
        // stop-cancellation throw.
        gate.reserve().use {
            requireValid(admission, "accepted")
            if (!recovery.attempt("start")) {
                throw IllegalStateException("foreground_service_unavailable: recovery ${recovery.reason}")
            }
            requireValid(admission, "recovery")
            // plan runs outside the try, so if plan itself throws there is nothing prepared and
            // abandon is not called.
            val prepared = plan()
            try {
                when (val outcome = gate.ensurePromoted(needMicrophone)) {
                    is CaptureForegroundGate.Outcome.Promoted -> Unit
                    else -> throw IllegalStateException(
                        "foreground_service_unavailable: ${outcome.label}",
                    )
                }
                requireValid(admission, "promotion")
                bind(prepared)
                requireValid(admission, "bind")
                return begin(prepared)
            } catch (e: Throwable) {
                // A failure to abandon is ignored; the original error is
                // what gets rethrown.
                runCatching { abandon(prepared) }
                throw e
            }
        }
    }

    // Called after each await, since a stop can land during any suspension; after names the step
    // just finished.
    private fun requireValid(admission: Admission, after: String) {
        if (!isValid(admission)) {
            diagnostics("start_cancelled_by_stop", mapOf("after" to after))
            throw IllegalStateException(
                "start cancelled: an emergency stop ran after it was accepted ($after)",
            )
        }
    }
}
