/*
 * Runs a primary recorder driver alone, or pairs it with a companion camera driver that uses a
 * derived child execution id, depending on whether the selection callback returns a selection. For
 * a pair, both drivers start together, and their valid frames are relabelled with the parent id.
 * Frames are held back until each side has produced one. A failure or unrequested stop on either
 * side stops both. One Stopped for the parent id is emitted only after both sides report stopped.
 * Pair state is guarded by `lock`, while `dispatch` serializes start and stop calls into the two
 * drivers.
 */
package video.pose.core.media

import video.pose.core.interval.CameraRecorderDriver
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.RecorderEvent
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.SensorProbe
import video.pose.core.util.Lock

class PairedRecorderDriver(
    private val primary: CameraRecorderDriver,
    private val camera: CameraRecorderDriver,
    private val companionSelection: (RecorderStartPermit) -> CaptureSelection?,
    private val events: (RecorderEvent) -> Unit,
    private val failed: (String) -> Unit,
    private val bind: (Long, RecorderStartPermit, () -> Unit) -> Unit =
        { _, _, start -> start() },
) : CameraRecorderDriver {
    // Per-pair state; every flag is read and written only while `lock` is held.
    private class Pair(
        val id: Long,
        val child: RecorderStartPermit,
    ) {
        /**
         * The latest valid frame from each side, already relabelled with the parent id; both must
         * be set before any frame is forwarded.
         */
        var screenFrame: RecorderEvent.ValidFrame? = null
        var cameraFrame: RecorderEvent.ValidFrame? = null
        /**
         * Set when the first buffered pair of frames is flushed; after that each frame is
         * forwarded as it arrives.
         */
        var ready = false
        var stopping = false
        var primaryStopped = false
        var cameraStopped = false
        var started = false
    }

    // At most one active pair; it is cleared only once both sides have reported Stopped.
    private var pair: Pair? = null
    private val lock = Lock()
    // Held while calling into the drivers, so a stop cannot run between the primary and camera
    // start calls.
    private val dispatch = Lock()

    // True for either the parent id or the child id of the active pair.
    fun owns(executionId: Long): Boolean =
        lock.withLock {
            pair?.let { it.id == executionId || it.child.executionId == executionId } == true
        }

    override fun requestStart(
        executionId: Long,
        permit: RecorderStartPermit,
    ) {
        // With no companion selection, the call goes straight to the primary driver and no pair
        // state is kept.
        val selection =
            companionSelection(permit) ?: run {
                primary.requestStart(executionId, permit)
                return
            }
        // Built before taking the lock and thrown away if rejected; for example, parent id 42
        // gives child id 1_000_000_000_042.
        val candidate = Pair(executionId, permit.child(childExecution(executionId), selection))
        val accepted =
            lock.withLock {
                // Both an existing pair and an invalid permit are reported with the same
                // "pair_capture_busy" reason.
                if (pair == null && permit.isValid) {
                    pair = candidate
                    true
                } else {
                    false
                }
            }
        if (!accepted) {
            events(RecorderEvent.Failed(executionId, "pair_capture_busy"))
            return
        }
        bind(executionId, permit) {
            var started = false
            dispatch.withLock {
                lock.withLock {
                    // Checked again because a stop or a newer pair may have arrived between bind
                    // and the start action running.
                    started = pair === candidate && !candidate.stopping && permit.isValid
                    if (started) candidate.started = true
                }
                if (started) {
                    primary.requestStart(executionId, permit)
                    camera.requestStart(candidate.child.executionId, candidate.child)
                }
            }
            // The pair was stopped or replaced before start ran: settle both sides as stopped.
            if (!started) {
                onEvent(RecorderEvent.Stopped(executionId), false)
                onEvent(RecorderEvent.Stopped(candidate.child.executionId), true)
            }
        }
    }

    override fun requestStop(executionId: Long) {
        val candidate =
            lock.withLock {
                // Marking the pair as stopping blocks a pending start and further frame
                // forwarding; ids other than the pair's parent id fall through to the primary
                // driver.
                pair?.takeIf { it.id == executionId }?.also {
                    it.stopping = true
                    it.child.revoke()
                }
            }
        if (candidate == null) {
            primary.requestStop(executionId)
            return
        }
        stopChildren(candidate)
    }

    override fun emergencyStop() {
        val candidate =
            lock.withLock {
                // Unlike requestStop, this stops the active pair whatever its id.
                pair?.also {
                    it.stopping = true
                    it.child.revoke()
                }
            }
        if (candidate == null) {
            primary.emergencyStop()
        } else {
            stopChildren(candidate)
        }
    }

    override fun recoveryStop() {
        val candidate =
            lock.withLock {
                pair?.also {
                    it.stopping = true
                    it.child.revoke()
                }
            }
        if (candidate == null) {
            primary.recoveryStop()
        } else {
            stopChildren(candidate)
        }
    }

    // Both sides are always asked to stop; a failure from either is rethrown afterwards.
    private fun stopChildren(candidate: Pair) {
        dispatch.withLock {
            val screen = runCatching { primary.requestStop(candidate.id) }
            val companion = runCatching { camera.requestStop(candidate.child.executionId) }
            // When both sides fail, the primary driver's exception is the one rethrown.
            screen.getOrThrow()
            companion.getOrThrow()
        }
    }

    override fun probeSensor(): SensorProbe {
        val screen = primary.probeSensor()
        if (lock.withLock { pair == null }) {
            return screen
        }
        val camera = camera.probeSensor()
        // For example, screen STOPPED with camera UNKNOWN gives UNKNOWN; STOPPED needs both sides
        // stopped.
        return when {
            screen == SensorProbe.ACTIVE || camera == SensorProbe.ACTIVE -> SensorProbe.ACTIVE
            screen == SensorProbe.STOPPED && camera == SensorProbe.STOPPED -> SensorProbe.STOPPED
            else -> SensorProbe.UNKNOWN
        }
    }

    // Synthesizes a Stopped event for a side that has not yet reported one; unknown ids and sides
    // already stopped are ignored.
    fun onFinished(executionId: Long) {
        val cameraSide =
            lock.withLock {
                val current = pair ?: return
                when (executionId) {
                    current.id -> {
                        if (current.primaryStopped) return
                        false
                    }

                    current.child.executionId -> {
                        if (current.cameraStopped) return
                        true
                    }

                    else -> return
                }
            }
        onEvent(RecorderEvent.Stopped(executionId), cameraSide)
    }

    // Returns whether the event belongs to the active pair; unmatched camera-side events are still claimed.
    fun onEvent(
        event: RecorderEvent,
        cameraSide: Boolean,
    ): Boolean {
        // Outgoing events and callbacks are collected under the lock and run only after it is
        // released.
        val out = ArrayList<RecorderEvent>()
        var failure: String? = null
        var failed: Pair? = null
        val result =
            lock.withLock {
                val current = pair ?: return@withLock false
                val expected = if (cameraSide) current.child.executionId else current.id
                if (event.executionId != expected) return@withLock cameraSide
                when (event) {
                    is RecorderEvent.ValidFrame -> {
                        val mapped = event.copy(executionId = current.id)
                        if (cameraSide) current.cameraFrame = mapped else current.screenFrame = mapped
                        // Example: a screen frame arrives first and is only stored; the first
                        // camera frame then flushes both, screen first; later frames go out one by
                        // one.
                        if (!current.stopping && current.screenFrame != null && current.cameraFrame != null) {
                            if (!current.ready) {
                                current.ready = true
                                out += current.screenFrame!!
                                out += current.cameraFrame!!
                            } else {
                                out += mapped
                            }
                        }
                    }

                    is RecorderEvent.Failed -> {
                        // Only the first failure is reported; failures after stopping has begun
                        // are dropped.
                        if (!current.stopping) {
                            failure = event.reason
                            current.stopping = true
                            current.child.revoke()
                            failed = current
                        }
                    }

                    is RecorderEvent.Stopped -> {
                        if (cameraSide) {
                            // A repeated Stopped for the same side is claimed without further
                            // effect.
                            if (current.cameraStopped) {
                                return@withLock true
                            }
                            current.cameraStopped = true
                        } else {
                            if (current.primaryStopped) {
                                return@withLock true
                            }
                            current.primaryStopped = true
                        }
                        // A side ending before any stop was requested is treated as a failure, and
                        // the other side is stopped.
                        if (!current.stopping) {
                            failure = "pair_source_ended"
                            current.stopping = true
                            current.child.revoke()
                            failed = current
                        }
                        // Side-level Stopped events are never forwarded; only this single
                        // parent-id Stopped is emitted.
                        if (current.primaryStopped && current.cameraStopped) {
                            pair = null
                            out += RecorderEvent.Stopped(current.id)
                        }
                    }
                }
                true
            }
        // Order: the failure callback runs first, then both drivers are stopped, then the
        // collected events are delivered.
        failure?.let { this.failed(it) }
        failed?.let(::stopChildren)
        out.forEach(events)
        return result
    }

    companion object {
        const val CHILD_BASE = 1_000_000_000_000L

        // Maps a domain execution id into the separate id range used by the companion camera.
        fun childExecution(domainExecution: Long): Long {
            // Rejects ids below 1 or at or above CHILD_BASE, which keeps child ids out of the
            // parent id range.
            require(domainExecution in 1 until CHILD_BASE)
            return CHILD_BASE + domainExecution
        }
    }
}
