/*
 * Forwards recorder starts to a delegate only when a capture foreground gate allows them,
 * optionally after a deadline-bounded preparation. With preparation, requestStart records an
 * Admission holding a gate reservation in a lock-guarded map and launches a work coroutine and a
 * deadline coroutine. The preparation's callback starts the delegate under the same lock, after
 * rechecking that the admission is still current. Stops fence pending admissions and bump a shared
 * generation so that late callbacks fail. Each admission reports at most one refusal and closes
 * its reservation once both coroutines end.
 */
package video.pose.app.camera

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import video.pose.core.interval.CameraRecorderDriver
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.SensorProbe
import video.pose.core.media.CaptureSource

/** Passes recorder starts to the delegate only while the capture foreground gate permits them,
 * optionally running a bounded start preparation first. */
class ForegroundGatedRecorderDriver(
    private val delegate: CameraRecorderDriver,
    private val gate: CaptureForegroundGate,
    private val startPreparation: CaptureStartPreparation? = null,
    private val scope: CoroutineScope? = null,
    private val preparationDeadlineMs: Long = 10_000L,
    private val maxPreparations: Int = 2,
    private val preparationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val refused: (executionId: Long, reason: String) -> Unit
) : CameraRecorderDriver {
    /**
     * Preparation needs a scope to launch into, the deadline is bounded to 1..30000 ms, and
     * concurrent admissions are bounded to 1..4.
     */
    init {
        require(preparationDeadlineMs in 1L..30_000L)
        require(maxPreparations in 1..4)
        require(startPreparation == null || scope != null) { "process preparation scope required" }
    }

    /**
     * Per-request state, changed only under lock; generation snapshots the driver's value at
     * admission, so a later stop makes the admission stale.
     */
    private class Admission(
        val id: Long,
        val permit: RecorderStartPermit,
        val generation: Long,
        val reservation: AutoCloseable
    ) {
        // Released once both the preparation work and the deadline job have completed.
        var parts = 2
        lateinit var work: Job
        lateinit var deadline: Job
        /**
         * fenced blocks issuing once a stop or timeout targets this admission; issued and reported
         * together limit refusal reporting to at most once, and never after a start.
         */
        var fenced = false
        var issued = false
        var revoked = false
        var reported = false
    }
    private var generation = 0L
    private var highestSeen = 0L
    /**
     * Counts stop calls in progress, so an overlapping emergency stop and recovery stop keep
     * callbacks blocked until both have ended.
     */
    private var stopping = 0
    private val lock = Any()
    private val owned = linkedMapOf<Long, Admission>()
    internal val ownedPreparationCount: Int get() = synchronized(lock) { owned.size }

    override fun requestStart(executionId: Long, permit: RecorderStartPermit) {
        // Without preparation the decision is immediate and untracked: no id ordering, reservation
        // or capacity limit applies.
        val preparation = startPreparation ?: run {
            when {
                !permit.authorized ->
                    refused(executionId, "camera_authority_revoked")
                gate.permits(
                    permit.selection.plan.microphoneRequired,
                    permit.selection.plan.source == CaptureSource.SCREEN
                ) -> delegate.requestStart(executionId, permit)
                else -> refused(executionId, "foreground_service_unavailable")
            }
            return
        }
        var rejected: String? = null
        val admission = synchronized(lock) {
            // Ids at or below the highest seen return silently without a refusal, so after 7, a
            // request for 7 or 5 is ignored; highestSeen advances even if this request is then
            // rejected.
            if (executionId <= highestSeen) return
            highestSeen = executionId
            when {
                executionId != permit.executionId || !permit.isValid ->
                    {
                        rejected = "capture_preparation_invalid_permit"
                        null
                    }
                owned.size >= maxPreparations -> {
                    rejected = "capture_preparation_capacity"
                    null
                }
                else -> Admission(executionId, permit, generation, gate.reserve()).apply {
                    val captureScope = checkNotNull(scope)
                    // Both jobs start lazily, so the lateinit work and deadline fields and the
                    // owned entry exist before either body can run and use them.
                    work = captureScope.launch(
                        preparationDispatcher, start = CoroutineStart.LAZY
                    ) {
                        try {
                            val accepted = preparation.prepare(permit) {
                                synchronized(lock) {
                                    // If the callback is called again after issuing, it does
                                    // nothing; a revoked permit is recorded for the failure reason
                                    // instead of being thrown.
                                    if (issued) return@prepare
                                    if (!permit.authorized) {
                                        revoked = true
                                        return@prepare
                                    }
                                    // Any failed condition throws IllegalStateException out of the
                                    // callback, so a fenced, stale, superseded or gate-denied
                                    // admission never reaches the delegate.
                                    check(
                                        owned[executionId] === this@apply &&
                                            !fenced && stopping == 0 &&
                                            this@ForegroundGatedRecorderDriver.generation == this@apply.generation &&
                                            work.isActive &&
                                            permit.executionId == executionId &&
                                            permit.isValid &&
                                            gate.permits(
                                                permit.selection.plan.microphoneRequired,
                                                permit.selection.plan.source == CaptureSource.SCREEN
                                            )
                                    ) { "capture_preparation_fenced" }
                                    delegate.requestStart(executionId, permit)
                                    issued = true
                                }
                            }
                            // A true result without an issued start still counts as a refusal.
                            if (accepted && synchronized(lock) { issued }) return@launch
                            fail(
                                this@apply,
                                synchronized(lock) {
                                    if (revoked) "camera_authority_revoked"
                                    else "capture_preparation_refused"
                                }
                            )
                        } catch (_: CancellationException) {
                            fail(this@apply, "capture_preparation_cancelled")
                        } catch (_: Exception) {
                            fail(this@apply, "capture_preparation_failed")
                        }
                    }
                    deadline = captureScope.launch(
                        preparationDispatcher, start = CoroutineStart.LAZY
                    ) {
                        delay(preparationDeadlineMs)
                        // Fences, reports the timeout and then cancels work; the timeout reason
                        // wins because fail reports only once.
                        cancel(this@apply, "capture_preparation_timeout")
                    }
                    owned[executionId] = this
                }
            }
        }
        if (admission == null) {
            rejected?.let { refused(executionId, it) }
            return
        }
        // Runs whatever the outcome of work: stops the deadline, reports cancellation unless a
        // start was issued or a reason already reported, and counts one of the two parts.
        admission.work.invokeOnCompletion {
            admission.deadline.cancel()
            fail(admission, "capture_preparation_cancelled")
            completed(admission)
        }
        // Cancelling the deadline also completes it, so parts reaches zero once both jobs have
        // ended.
        admission.deadline.invokeOnCompletion { completed(admission) }
        admission.deadline.start()
        admission.work.start()
    }

    /**
     * Returns without reporting once started or already reported; refused runs outside the lock,
     * and its exceptions are discarded.
     */
    private fun fail(admission: Admission, reason: String) {
        val report = synchronized(lock) {
            if (admission.issued || admission.reported) return@synchronized false
            admission.reported = true
            true
        }
        if (report) runCatching { refused(admission.id, reason) }
    }

    /**
     * Fencing before cancelling makes a callback that races the cancellation fail its check
     * instead of starting.
     */
    private fun cancel(admission: Admission, reason: String) {
        synchronized(lock) { admission.fenced = true }
        fail(admission, reason)
        admission.work.cancel()
    }

    private fun completed(admission: Admission) {
        val release = synchronized(lock) {
            admission.parts--
            if (admission.parts != 0) return@synchronized false
            // The two-argument remove leaves the map untouched if the id now maps to another
            // admission.
            owned.remove(admission.id, admission)
            true
        }
        if (release) admission.reservation.close()
    }

    /**
     * Fences before delegating the stop, so a pending callback cannot start after it; the finally
     * cancels the preparation even if the delegate throws.
     */
    override fun requestStop(executionId: Long) {
        val pending = synchronized(lock) {
            owned[executionId]?.also { it.fenced = true }
        }
        try {
            delegate.requestStop(executionId)
        } finally {
            pending?.let { cancel(it, "capture_preparation_cancelled") }
        }
    }

    /**
     * While stopping is nonzero, every callback check fails.
     */
    override fun emergencyStop() {
        val pending = synchronized(lock) {
            generation++ // a terminal teardown may not race an in-flight prepare callback
            stopping++
            owned.values.toList().onEach { it.fenced = true }
        }
        try {
            delegate.emergencyStop()
        } finally {
            pending.forEach { cancel(it, "capture_preparation_cancelled") }
            synchronized(lock) { stopping-- }
        }
    }

    /**
     * Uses the same fencing sequence as emergencyStop around the delegate's recovery stop.
     */
    override fun recoveryStop() {
        val pending = synchronized(lock) {
            generation++
            stopping++
            owned.values.toList().onEach { it.fenced = true }
        }
        try {
            delegate.recoveryStop()
        } finally {
            pending.forEach { cancel(it, "capture_preparation_cancelled") }
            synchronized(lock) { stopping-- }
        }
    }

    override fun probeSensor(): SensorProbe = delegate.probeSensor()
}
