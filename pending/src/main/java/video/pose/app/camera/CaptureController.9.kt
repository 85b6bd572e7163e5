package video.pose.app.camera

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.calls.MediaArbiter
import video.pose.app.calls.PoseRequestAnswer
import video.pose.app.calls.PoseRequestKind
import video.pose.app.media.Camera2CaptureHost
import video.pose.app.media.ScreenCaptureEngine
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.SensorProbe
import video.pose.core.media.CaptureSource

class CaptureController private constructor(
    private val nowElapsedMs: () -> Long,
    private val screen: ScreenCaptureEngine?,
    private val viewfinderHost: Camera2CaptureHost? = null,
    private val awaitImportEncoderRelease: suspend () -> Unit,
    private val serial: Mutex,
    private val registry: ForegroundPromotionRegistry,
    private val prepareHardware: suspend (CaptureSelection, () -> Unit) -> Unit,
    private val foreground: CaptureForegroundGate,
) {
    private val disposed = AtomicBoolean(false)
    private val epoch = AtomicLong(0L)
    @Volatile var domain: Domain? = null
    private val requests = AtomicLong(0L)
    private val requestLock = Any()
    // Bumped whenever a preparation begins, advances to hardware, or ends.
    private val liveTicks = MutableStateFlow(0L)
    @Volatile var calls: MediaArbiter? = null
    @Volatile private var started: Started? = null
    private val attemptSerial = AtomicLong(0L)
    private val _attempt = MutableStateFlow<Attempt?>(null)
    val attempt: StateFlow<Attempt?> = _attempt
    @Volatile var idleSinceMs: Long? = null
    @Volatile var idleReleased: Boolean = false
    // Set once hardware preparation of a stopped sensor has begun.
    @Volatile private var preparationHeld: Boolean = false
    @Volatile var lastUseMs: Long = 0L
    @Volatile private var operationFailure: String? = null
    /**
     * Read and written only under requestLock.
     */
    private var pending: PromotionRequest? = null
    private var preparations = 0

    private class Started(
        val generation: Long,
        val executionId: Long,
        val audio: Boolean,
        val epoch: Long,
        val projection: Boolean = false,
    )

    suspend fun prepare(permit: RecorderStartPermit, effect: () -> Unit): Boolean {
        // The epoch at entry is the authority this start is checked against.
        val admitted = epoch.get()
        val job = coroutineContext[Job]
        /**
         * Paired with the decrement in the outer finally, so the count covers every exit path.
         */
        synchronized(requestLock) { preparations++ }
        liveTicks.update { it + 1L }
        /**
         * A throwing arbiter is treated as no answer, so it never blocks recording; only a
         * PreemptCall answer leads to the release check.
         */
        val call = try { calls?.onPoseRequest(if (permit.selection.plan.source == CaptureSource.SCREEN) PoseRequestKind.SCREEN_RECORDING else PoseRequestKind.CAMERA_RECORDING) } catch (_: Throwable) { null }
        syncPower()
        var began = false
        try {
            return foreground.reserve().use {
                serial.withLock {
                    var touched = false
                    var issued = false
                    // Re-validates the job and the start authority between hardware steps.
                    val checkpoint = {
                        job?.ensureActive()
                        checkStart(admitted, permit, true)
                    }
                    // Clears the hold only if this call set it and effect() never ran; after a
                    // start the flag stays set.
                    fun retire() {
                        if (touched && !issued) preparationHeld = false
                    }
                    var prepared = false
                    while (true) {
                        try {
                            job?.ensureActive()
                            checkAuthority(admitted)
                            check(permit.isValid()) { "revoked start permit" }
                            awaitStartBarrier(admitted, permit)
                            try {
                                job?.ensureActive()
                                checkStart(admitted, permit, false)
                                val currentDomain = checkNotNull(domain) { "capture domain unavailable" }
                                val audio = permit.selection.plan.microphoneRequired
                                stage("promotion")
                                val projection = permit.selection.plan.source == CaptureSource.SCREEN
                                val id = requests.incrementAndGet()
                                val journalMark = currentDomain.mark()
                                val promotionRequest = PromotionRequest(id, audio, admitted, journalMark, projection, !projection || screen?.usesCamera == true)
                                synchronized(requestLock) {
                                    // Checked again under requestLock, so pending is only
                                    // published while the admitted epoch still holds.
                                    checkAuthority(admitted)
                                    pending = promotionRequest
                                    val value = _attempt.value?.takeUnless { it.stopped }
                                    // A retry for the same unstopped execution keeps its Attempt;
                                    // otherwise a new serial is issued, with generation 0 when the
                                    // registry has none.
                                    if (value?.execution != permit.executionId) _attempt.value = Attempt(attemptSerial.incrementAndGet(), registry.current()?.generation ?: 0L, promotionRequest.mark, permit.executionId)
                                }
                                changed()
                                val promoted = foreground.ensurePromoted(audio, projection, !projection || screen?.usesCamera == true)
                                check(promoted is CaptureForegroundGate.Outcome.Promoted) { "promotion refused:${promoted.label}" }
                                checkpoint()
                                // Only a stopped sensor gets hardware prepared; ACTIVE goes
                                // straight to start, and UNKNOWN fails the attempt.
                                when (currentDomain.sensor()) {
                                    SensorProbe.STOPPED -> {
                                        touched = true
                                        preparationHeld = true
                                        liveTicks.update { it + 1L }
                                        stage("hardware")
                                        check(!disposed.get()) { "capture controller disposed" }
                                        (call as? PoseRequestAnswer.PreemptCall)?.let {
                                            // An unproved call release is recorded but does not
                                            // abort the start.
                                            if (!callReleased(it)) {
                                                operationFailure = "call_media_release_unproved"
                                                changed()
                                            }
                                            checkpoint()
                                        }
                                        if (!projection) {
                                            val front = recordingFront(permit)
                                            viewfinderHost?.setFront(front)
                                            prepareHardware(permit.selection, checkpoint)
                                        } else {
                                            checkNotNull(screen).prepare()
                                            checkpoint()
                                        }
                                    }
                                    SensorProbe.ACTIVE -> Unit
                                    SensorProbe.UNKNOWN -> error("sensor admission unconfirmed")
                                }
                                // Waited for in both sensor states, after any hardware step and
                                // before effect().
                                awaitImportEncoderRelease()
                                checkpoint()
                                stage("start")
                                effect()
                                // Set only after effect() returns; if effect throws, retire()
                                // clears preparationHeld and the outer finally settles as an
                                // unstarted attempt.
                                issued = true
                                began = true
                                idleReleased = false
                                idleSinceMs = null
                                lastUseMs = nowElapsedMs()
                                synchronized(requestLock) {
                                    // A preempt or reset since admission leaves the new state unpublished.
                                    if (epoch.get() == admitted) {
                                        started = Started(promoted.generation, permit.executionId, audio, admitted, projection)
                                        _attempt.update { attempt ->
                                            if (attempt != null && attempt.execution == permit.executionId) attempt.copy(generation = promoted.generation) else attempt
                                        }
                                    }
                                }
                                // True even when the epoch moved and started stayed unpublished;
                                // the caller sees success because effect() already ran.
                                prepared = true
                                break
                            } catch (_: StartHeld) {
                                // Held behind the start fence; retry from the top.
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation is never recorded as an operation failure.
                            throw e
                        } catch (e: Exception) {
                            // Falls back to the class name when the exception has no message.
                            operationFailure = e.message ?: e::class.java.simpleName
                            break
                        } finally {
                            // Runs on every pass, including a StartHeld retry, so each retry
                            // begins with pending cleared and any hardware hold dropped.
                            retire()
                            synchronized(requestLock) { pending = null }
                        }
                    }
                    prepared
                }
            }
        } finally {
            synchronized(requestLock) { preparations-- }
            liveTicks.update { it + 1L }
            // If effect never ran, a screen engine is told the capture did not finish; otherwise
            // power state is resynced.
            if (!began) { if (permit.selection.plan.source == CaptureSource.SCREEN) screen?.finished(false); settle() } else syncPower()
            wake()
        }
    }

    /**
     * Subclasses IllegalStateException, yet the inner catch takes it first, so a held start
     * retries instead of being recorded in operationFailure.
     */
    private class StartHeld : IllegalStateException("start held behind the start fence")

}
