/*
 * Runs one camera device and its capture sessions for an encoder surface and an optional
 * viewfinder surface, keeping all mutable camera state on a single host thread reached through
 * post, postFront and postDelayed. A prepare call opens a device through the backend; onOpened
 * stores the device, its facts and the prepared size, publishes the settings and calls
 * reconfigure, which builds a session from whichever surfaces are present, and onConfigured
 * submits the repeating request and tells the encoder listener it is ready. Counters for
 * preparations, attaches, opens, devices and sessions let stale callbacks and overtaken calls
 * recognise themselves and back out. A surface is released, and its waiting callbacks run, only
 * once no live session can still write it. Dispose closes the device and quits the thread when
 * every device and session has confirmed its end, or forcibly after the dispose timeout.
 */
package video.pose.app.media

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.BuildConfig
import video.pose.core.camera.CameraControls
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload

/**
 * Camera2 host for the encoder surface and the viewfinder.
 *
 * All camera state is owned by one HandlerThread. Public methods post work
 * there; teardown and urgent detaches go to the front of its queue.
 */
class Camera2CaptureHost internal constructor(
    private val backend: CameraBackend,
    private val thread: HostThread,
    private val displayRotation: () -> Int,
    private val timeouts: Timeouts = Timeouts(),
) : SensorClockHost, CameraControls {
    /**
     * Wraps the started thread's looper in a Handler that both the backend and the host thread
     * adapter share.
     */
    private constructor(context: Context, looper: HandlerThread) :
        this(context, Handler(looper.looper))

    /**
     * Builds the production backend and a HostThread adapter over the same Handler, so backend
     * callbacks and posted work run on one looper.
     */
    private constructor(context: Context, handler: Handler) :
        this(
            backend = Camera2Backend(context, handler),
            thread = object : HostThread {
                // Handler.post returns false once the looper is quitting, and callers use that
                // false to treat the host as disposed.
                override fun post(work: () -> Unit) = handler.post { work() }
                // Front-of-queue posting lets teardown and urgent detaches run before work that is
                // already queued.
                override fun postFront(work: () -> Unit) = handler.postAtFrontOfQueue { work() }
                // Delayed work carries the timeouts; it is dropped if the looper quits before it
                // is due.
                override fun postDelayed(ms: Long, work: () -> Unit) =
                    handler.postDelayed({ work() }, ms)
                override fun quit() {
                    // quitSafely lets messages that are already due run, then discards the delayed
                    // ones.
                    handler.looper.quitSafely()
                }
            },
            displayRotation = {
                when ((context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                    ?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation) {
                    // Maps the Surface rotation constants to degrees; a missing DisplayManager or
                    // display falls to the else branch and reads as 0.
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
            },
        )

    /** Owns its HandlerThread, which is quit once the host is disposed. */
    constructor(context: Context) : this(context.applicationContext, HandlerThread("pose-camera").apply { start() })

    /**
     * Read on the host thread in attachViewfinder and only there decides whether a dropped
     * viewfinder may rejoin a recording session; volatile so a write from another thread is seen
     * there.
     */
    @Volatile
    var resumeViewfinderWhileRecording = false

    /** Diagnostics are logged on debug builds only. */
    internal var diagnosticsSink: (String, Map<String, Any?>) -> Unit =
        if (BuildConfig.DEBUG) ::logDiagnostics else { _, _ -> }

    /**
     * Puts the device generation and the current session generation ahead of the caller's fields;
     * the order is kept by the linked map, and anything the sink throws is swallowed.
     */
    private fun diag(name: String, vararg fields: Pair<String, Any?>) {
        try {
            diagnosticsSink(name, linkedMapOf("deviceGeneration" to deviceGeneration,
                "sessionGeneration" to session?.generation, *fields))
        } catch (e: Throwable) {
            // Diagnostics never disturb the camera.
        }
    }

    /**
     * Builds one line of "key=value" pairs separated by spaces after the prefix and the event
     * name, then cuts it to 512 characters, so a call with name "host_quit" and forced=true logs
     * "CAMERA2_HOST_DIAG host_quit forced=true".
     */
    internal fun logDiagnostics(name: String, fields: Map<String, Any?>) {
        Log.i("posevideo", fields.entries
            .joinToString(" ", "$DIAGNOSTICS_PREFIX $name ") { (key, value) -> "$key=$value" }
            .take(MAX_DIAGNOSTICS_CHARS))
    }

    /** Completion status of native camera ownership after [dispose]. */
    enum class Disposal { NOT_ASKED, PENDING, RELEASED, UNCONFIRMED }

    /**
     * Moves from NOT_ASKED to PENDING in dispose, then to RELEASED on a clean quit, or to
     * UNCONFIRMED when the dispose timeout passes or the quit is forced.
     */
    @Volatile var disposal: Disposal = Disposal.NOT_ASKED
        private set

    /**
     * Copied from the camera facts when a device opens and reset to 0 by closeDevice; startSession
     * asks for the sensor timestamp base only when this equals 1, an encoder is present and the
     * API level is at least 33.
     */
    @Volatile
    override var timestampSource: Int = 0
        private set

    /**
     * Like timestampSource, set from the facts on open and cleared on every device close.
     */
    @Volatile
    override var perFrameControl: Boolean = false
        private set

    /**
     * Volatile because it is set from any thread while session callbacks read it on the host
     * thread.
     */
    @Volatile
    private var evidence: CaptureEvidenceListener? = null

    override fun setCaptureEvidenceListener(listener: CaptureEvidenceListener?) {
        evidence = listener
    }

    override val isSupported: Boolean = true

    /**
     * Written only by previewChanged on the host thread; collectors see the latest snapshot.
     */
    private val previewStatus = MutableStateFlow(ViewfinderStatus())

    val viewfinderStatus: StateFlow<ViewfinderStatus> = previewStatus

    /**
     * Recomputes the status on the host thread, which also reads displayRotation() afresh.
     */
    fun refreshViewfinderGeometry() {
        thread.post { previewChanged() }
    }

    /**
     * Derives the shown size from the prepared sensor size and the offered viewfinder sizes, and
     * reports a surface as active only while the current session is configured, still targets its
     * viewfinder and a device is open. Deferred is true while an encoder is attached and the held
     * viewfinder is not the one the session writes, and cameraInUse stays true while any opened
     * device has not confirmed its close.
     */
    private fun previewChanged() {
        val found = facts
        val shown = size?.let { wanted -> found?.let { viewfinderSize(wanted, it.viewfinderSizes) } }
        val active = session
            ?.takeIf { it.configured && !it.viewfinderDropped && device != null }
            ?.viewfinder?.surface
        previewStatus.value = ViewfinderStatus(
            shown?.width ?: 0,
            shown?.height ?: 0,
            found?.uprightRotation(displayRotation()) ?: 0,
            active,
            attachment != null && viewfinder?.surface !== active,
            unclosed > 0,
            previewFailure,
            found?.sensorOrientation ?: 0,
            found?.front == true,
        )
    }

    /**
     * Evaluated once on first read; a backend exception counts as no front camera.
     */
    val hasFront: Boolean by lazy { runCatching { backend.frontCamera() != null }.getOrDefault(false) }

    /**
     * Read by chosenCamera at the next preparation; changing it does not reopen a camera that is
     * already open.
     */
    @Volatile var front = false

    /**
     * Cache used only by records, kept apart from the facts of the camera that is actually open.
     */
    private val factsByFacing = ConcurrentHashMap<Boolean, CameraFacts>()

    /**
     * Looks up and caches the facts for a facing; asking for the front without a front camera
     * falls back to the back camera and caches that under the front key. A missing camera or any
     * exception gives false.
     */
    fun records(width: Int, height: Int, fps: Int, front: Boolean): Boolean = runCatching {
        val found = factsByFacing[front]
            ?: ((if (front) backend.frontCamera() else null) ?: backend.backCamera())
                ?.also { factsByFacing[front] = it }
            ?: return false
        // Delegates the width, height and fps check to the facts of the chosen facing.
        found.records(width, height, fps)
    }.getOrDefault(false)

    /**
     * Milliseconds for the open, configure, detach settle, unlocked focus and dispose deadlines.
     */
    data class Timeouts(
        val openMs: Long = 8_000,
        val configureMs: Long = 5_000,
        val detachSettleMs: Long = 500,
        val focusCancelMs: Long = 5_000,
        val disposeMs: Long = 15_000,
    )

    /**
     * Flips once in dispose; it is read from any thread to refuse new work.
     */
    private val disposed = AtomicBoolean(false)

    /**
     * Pairs a viewfinder surface with the size it was attached at, so a reopened camera can tell
     * whether it still fits.
     */
    private class Viewfinder(val surface: Surface, val size: Size)

    /** One capture session attempt and its in-flight request sequences. */
    private inner class Sess(
        val generation: Long,
        val deviceGeneration: Long,
        val encoder: Attachment?,
        val viewfinder: Viewfinder?,
        val streamUseCases: Boolean,
    ) {
        // Assigned in onConfigured; until then requests cannot be submitted and stopRepeating
        // cannot run.
        var handle: CameraBackend.Session? = null
        // Returned by createSession and read once configured to describe the timestamp base to the
        // evidence listener.
        var report: SessionReport? = null
        // Supplier from the evidence listener, invoked for every request built, so each repeat
        // carries the current tag.
        var tags: (() -> Any?)? = null
        // Sequence ids of submitted requests that have not reported their end; the detach barrier
        // waits for this to empty.
        val running = HashSet<Int>()
        // Set only when this session is still current at configuration.
        var configured = false
        // The viewfinder stays an output of the session, but requests stop targeting it and the
        // surface is released once the sequences that still write it end.
        var viewfinderDropped = false
        // Set after stopRepeating succeeds during a detach; the barrier only fires while it holds.
        var stopping = false
        // Active and idle follow the session callbacks; idle is set only after an active phase and
        // cleared by every submit.
        var active = false
        var idle = false
        // Set once by the first terminal callback; afterwards the session holds no surface.
        var ended = false
        // Keeps a second barrier check from being posted while one is still queued.
        var barrierPosted = false
        // Milliseconds from the detach start until no sequence was running, or -1 until reached;
        // idleMs is the same for the idle callback, and both feed the detach diagnostics.
        var sequencesEndedMs = -1L
        var idleMs = -1L
        // Subset of running whose requests target the viewfinder; emptying it releases a dropped
        // viewfinder.
        val viewfinderRunning = HashSet<Int>()

        /** A dropped viewfinder stays held until its last sequence has ended. */
        fun holds(surface: Surface) = when {
            // An ended session holds nothing; the encoder surface is held until then.
            ended -> false
            surface === encoder?.surface -> true
            // Any surface that is neither of this session's outputs is not held.
            surface !== viewfinder?.surface -> false
            // After configuration a dropped viewfinder is held only while a sequence that targets
            // it runs; before configuration it falls through and stays held.
            viewfinderDropped && configured -> viewfinderRunning.isNotEmpty()
            else -> true
        }

        fun surfaces() = listOfNotNull(encoder?.surface, viewfinder?.surface)
    }

    /**
     * Captures every setting applyNow can change, so reportNow can restore them when the camera
     * refuses the change.
     */
    private class SettingsSnapshot(
        val zoom: Float,
        val focus: Pair<Float, Float>?,
        val focusRun: Long,
        val awaitingFocus: Boolean,
        val focusLocked: Boolean?,
        val focusState: String?,
        val torch: Boolean,
        val aeLock: Boolean,
        val exposure: Int,
    )

    /**
     * Sensor-oriented size of the last opened device; attachEncoderSurface refuses a surface whose
     * landscape size differs.
     */
    private var size: Size? = null
    /**
     * Snapped in open and stored in onOpened before reconfigure, so requests and startSession find
     * it set whenever a device exists.
     */
    private var range: Range<Int>? = null

    /**
     * The pending open attempt, tied to its open generation, its preparation and the callback that
     * answers prepare.
     */
    private class Opening(
        val generation: Long,
        val preparation: Long,
        val done: (PrepareResult) -> Unit,
    )

    /**
     * One encoder surface with the rotation computed at attach time, which the ready callback and
     * the focus mapping reuse.
     */
    private class Attachment(
        val surface: Surface,
        val size: Size,
        val listener: EncoderSurfaceListener,
        val rotation: Int,
    ) {
        /**
         * Detach callers waiting for the drain; each is answered once by finishWaiters.
         */
        val waiters = ArrayList<(DetachOutcome) -> Unit>()
        /**
         * Ensures onEncoderSurfaceReady is sent once even if later sessions configure with the
         * same attachment.
         */
        var ready = false
        /**
         * Set when the first detach starts; reconfigure then leaves this encoder out and submit
         * stops sending it requests.
         */
        var detaching = false
        /**
         * Set by finishWaiters; any later finishDetach or barrier for this attachment does
         * nothing.
         */
        var done = false
        /** Zero until a detach starts. */
        var startedMs = 0L
    }

    data class ViewfinderStatus(
        val width: Int = 0,
        val height: Int = 0,
        val rotation: Int = 0,
        val surface: Surface? = null,
        val deferred: Boolean = false,
        val cameraInUse: Boolean = false,
        val failure: String? = null,
        val sensorOrientation: Int = 0,
        val front: Boolean = false,
    )

    /**
     * The open device; closeDevice clears it before closing it.
     */
    private var device: CameraBackend.Device? = null
    /** Preparation that opened the current device. */
    private var devicePreparation = 0L
    /**
     * The session that new requests go to; replaced or failed sessions leave this field but stay
     * in live until a terminal callback.
     */
    private var session: Sess? = null
    /**
     * Volatile because isEncoderAttached reads it from other threads.
     */
    @Volatile private var attachment: Attachment? = null
    private var viewfinder: Viewfinder? = null
    private var previewFailure: String? = null
    private var opening: Opening? = null
    /**
     * Incremented by every prepare, close and dispose; a posted open or viewfinder attach that
     * sees another value has been overtaken.
     */
    private val preparationGeneration = AtomicLong(0)
    /**
     * Incremented by attach, detach, close and dispose, so only the latest attach takes effect
     * when its posted work runs.
     */
    private val attachGeneration = AtomicLong(0)
    /**
     * Generation of an attach posted but not yet run, 0 when none; while non-zero, preparation and
     * cancellation leave the device open.
     */
    private val pendingAttach = AtomicLong(0)
    /**
     * Incremented for each open attempt and by closeDevice, so callbacks of any earlier open see a
     * mismatch.
     */
    private var openGeneration = 0L
    /**
     * Incremented per opened device; sessions record it, so a device's close can end exactly its
     * own sessions.
     */
    private var deviceGeneration = 0L
    private var sessionGeneration = 0L
    /**
     * Every session not yet ended, current or not; surfaces stay in use while any of them holds
     * them.
     */
    private val live = ArrayList<Sess>()
    /**
     * Surfaces handed back by retireSurface and released once no session holds them.
     */
    private val retired = HashSet<Surface>()
    /**
     * Callbacks from detachViewfinder that run when their surface stops being held.
     */
    private val whenUnused = HashMap<Surface, ArrayList<() -> Unit>>()

    /**
     * Volatile because it is read off the host thread; the other focus and exposure fields here
     * are touched only on the host thread.
     */
    @Volatile private var focusLocked: Boolean? = null
    @Volatile private var focusState: String? = null
    private var awaitingFocus = false
    /**
     * Counts focus attempts so a delayed auto-cancel can tell that a newer focus request replaced
     * it.
     */
    private var focusRun = 0L
    private var zoom = 1f
    private var focus: Pair<Float, Float>? = null
    private var torch = false
    private var aeLock = false
    private var exposure: Int = 0
    /**
     * Guards quitNow so the thread is quit at most once.
     */
    private var quit = false
    /**
     * True only after a clean quit; calls that can no longer post then release surfaces or run
     * callbacks on the caller's thread.
     */
    @Volatile private var quitClean = false
    /**
     * Set when the dispose timeout passes while an opening still has no callback; the last such
     * callback then schedules the forced quit.
     */
    private var overdue = false
    /** Openings still waiting for a first device callback. */
    private var unanswered = 0
    /** Opened devices whose close has not been confirmed. */
    private var unclosed = 0

    /**
     * Facts of the camera that was last opened successfully; not cleared when the device closes.
     */
    private var facts: CameraFacts? = null

    /**
     * Asks for the front camera only when front is set and falls back to the back camera when
     * there is none.
     */
    @Throws(CameraAccessException::class)
    private fun chosenCamera(): CameraFacts? =
        (if (front) backend.frontCamera() else null) ?: backend.backCamera()

    /**
     * Picks an encoder size and prepares the camera at 30 fps, reusing the caller's encoder size
     * when the camera offers it and a viewfinder size fits inside it.
     */
    suspend fun prepareViewfinder(encoder: Size? = null): PrepareResult {
        val found = runCatching { chosenCamera() }.getOrNull()
            ?: return PrepareResult.Failed("no back camera")
        // Without a viewfinder output there is nothing to show, so it fails before opening
        // anything.
        if (found.viewfinderSizes.isEmpty()) return PrepareResult.Failed("no viewfinder output")

        if (encoder != null && found.encoderSizes.contains(encoder)
            && viewfinderSize(encoder, found.viewfinderSizes) != null) {
            return prepare(encoder.width, encoder.height, 30)
        }

        // Smallest usable size, preferring 16:9.
        val largest = found.encoderSizes
            .filter { it.width >= 640 && it.height >= 360 }
            .filter { viewfinderSize(it, found.viewfinderSizes) != null }
            .let { candidates -> candidates.filter { it.width * 9 == it.height * 16 }.ifEmpty { candidates } }
            .minByOrNull { it.width.toLong() * it.height }
            ?: return PrepareResult.Failed("no camera output")
        return prepare(largest.width, largest.height, 30)
    }

    /**
     * Goes to the front of the queue, clears the viewfinder at once and detaches its surface with
     * a callback that does nothing.
     */
    fun clearViewfinder() {
        thread.postFront {
            viewfinder.also { viewfinder = null }?.let { detachViewfinder(it.surface) {} }
            previewChanged()
        }
    }

    /** Opens the camera for the given size; a later preparation overtakes this one. */
    suspend fun prepare(width: Int, height: Int, fps: Int): PrepareResult =
        suspendCancellableCoroutine { continuation ->
            if (disposed.get()) {
                continuation.resume(PrepareResult.Failed(DISPOSED))
            } else {
                // The generation is taken before posting, so a later prepare, close or dispose
                // overtakes this one just by incrementing it.
                val generation = preparationGeneration.incrementAndGet()
                // Cancelling the coroutine closes whatever device this preparation opened or is
                // still opening.
                continuation.invokeOnCancellation { cancelPreparation(generation) }
                val taken = thread.post {
                    // The open receives the landscape form of the size, so 720x1280 is requested
                    // as 1280x720.
                    open(generation, sensorSize(width, height), fps) { result ->
                        if (continuation.isActive) continuation.resume(result)
                        // Nobody waits for this camera any more.
                        else if (result is PrepareResult.Ready) cancelPreparation(generation)
                    }
                }
                // A refused post means the looper has quit, which is reported like disposal.
                if (!taken && continuation.isActive) continuation.resume(PrepareResult.Failed(DISPOSED))
            }
        }

    /**
     * Bumps the generation only if this preparation is still the latest, so cancelling an old one
     * cannot overtake a newer prepare. On the host thread it closes the device only when the
     * opening or the open device belongs to this preparation and no encoder is attached or
     * attaching.
     */
    internal fun cancelPreparation(preparation: Long) {
        preparationGeneration.compareAndSet(preparation, preparation + 1)
        thread.postFront {
            if ((opening?.preparation == preparation ||
                    (device != null && devicePreparation == preparation))
                && attachment == null && pendingAttach.get() == 0L) closeDevice("preparation cancelled")
        }
    }

    /**
     * Checks for an overtaking preparation, disposal and an encoder in use before closing
     * anything, so a refused preparation leaves the current camera alone.
     */
    private fun open(preparation: Long, wanted: Size, fps: Int, done: (PrepareResult) -> Unit) {
        if (preparationGeneration.get() != preparation) {
            diag("preparation_overtaken", "preparation" to preparation)
            return done(PrepareResult.Failed(
                "preparation overtaken before the camera was opened"))
        }
        if (disposed.get()) return done(PrepareResult.Failed(DISPOSED))
        // Preparation never replaces a camera that an encoder surface uses or is about to use.
        if (attachment != null || pendingAttach.get() != 0L) {
            return done(PrepareResult.Failed(
                "encoder surface attached or attaching; preparation refused"))
        }
        previewFailure = null
        // Closing first also fails any earlier opening still in progress and takes its open
        // generation away.
        closeDevice("prepared afresh")
        val found = runCatching { chosenCamera() }.getOrElse {
            return done(PrepareResult.Failed("camera unreadable: ${it.message ?: it.javaClass.simpleName}"))
        } ?: return done(PrepareResult.Failed("no back camera"))
        if (wanted !in found.encoderSizes)
            return done(PrepareResult.Failed("camera has no ${wanted.width}x${wanted.height} encoder output"))
        // The snapped range goes into both the stored state and the ready result, so the caller
        // learns the range actually used.
        val snapped = snapFpsRange(fps, found.fpsRanges)
        // Raising openGeneration here marks every earlier open's callbacks as stale.
        val mine = Opening(++openGeneration, preparation, done)
        opening = mine
        diag("device_opening", "cameraId" to found.id, "open" to mine.generation,
            "preparation" to preparation)
        runCatching {
            backend.open(found.id, object : CameraBackend.DeviceEvents {
                // Per-open flags: opened after onOpened, resolved after the first callback of any
                // kind, answered once the device no longer needs closing.
                private var opened = false
                private var resolved = false
                private var answered = false
                private var sessionsOf = 0L
                // Counts this opening's first callback exactly once, and when the dispose timeout
                // already passed, the last answer schedules a forced quit after another dispose
                // timeout.
                private fun resolvedFor() {
                    if (resolved) return
                    resolved = true
                    if (--unanswered == 0 && overdue) {
                        thread.postDelayed(timeouts.disposeMs) { quitNow(forced = true) }
                    }
                }
                // Counts the device as closed exactly once, refreshes the in-use flag and lets a
                // pending disposal finish.
                private fun answeredFor() {
                    if (answered) return
                    answered = true
                    --unclosed
                    previewChanged()
                    quitWhenReleased()
                }
                override fun onOpened(device: CameraBackend.Device) {
                    opened = true
                    resolvedFor()
                    // A device from an open that closeDevice or a newer open superseded is closed
                    // at once; its onClosed still arrives and answers the count.
                    if (openGeneration != mine.generation) {
                        diag("device_opened_stale", "open" to mine.generation)
                        runCatching { device.close() }
                        return
                    }
                    // The preparation was overtaken while opening, so the generation is bumped to
                    // make this open's remaining callbacks stale and the preparer is told.
                    if (preparationGeneration.get() != mine.preparation) {
                        diag("device_opened_stale", "open" to mine.generation,
                            "preparation" to mine.preparation)
                        openGeneration++
                        opening = null
                        runCatching { device.close() }
                        mine.done(PrepareResult.Failed(
                            "camera closed while opening: preparation overtaken"))
                        return
                    }
                    this@Camera2CaptureHost.device = device
                    devicePreparation = mine.preparation
                    // Sessions of this device record the new generation, and sessionsOf keeps it
                    // for this device's onClosed.
                    deviceGeneration++
                    sessionsOf = deviceGeneration
                    facts = found
                    size = wanted
                    // A viewfinder of another size does not fit the reopened camera.
                    viewfinder = viewfinder?.takeIf { it.size ==
                        viewfinderSize(wanted, found.viewfinderSizes) }
                    range = snapped
                    timestampSource = found.timestampSource
                    perFrameControl = found.perFrameControl
                    // Clamps the kept settings to the new camera's abilities, so torch and AE lock
                    // turn off where unsupported and exposure becomes 0 without a range.
                    zoom = zoom.coerceIn(found.zoomMin, found.zoomMax)
                    torch = torch && found.flash
                    aeLock = aeLock && found.aeLock
                    exposure = found.exposureRange?.let { exposure.coerceIn(it) } ?: 0
                    opening = null
                    diag("device_opened", "cameraId" to found.id,
                        "timestampSource" to found.timestampSource,
                        "perFrameControl" to found.perFrameControl)
                    // Settings are published before the preparer is answered, and reconfigure
                    // afterwards starts a session when a viewfinder or encoder is waiting.
                    publish()
                    mine.done(PrepareResult.Ready(wanted.width, wanted.height, snapped,
                        found.timestampSource, found.perFrameControl,
                        viewfinderSize(wanted, found.viewfinderSizes)))
                    reconfigure()
                    previewChanged()
                }
                override fun onFailed(reason: String) {
                    diag("device_failed", "reason" to reason, "open" to mine.generation,
                        "current" to (openGeneration == mine.generation))
                    // Only a failure of the current open closes the device; a stale one only
                    // settles its counts.
                    if (openGeneration == mine.generation) closeDevice(reason)
                    resolvedFor()
                    // A device that never opened has nothing left to close, so the failure also
                    // answers the close count.
                    if (!opened) answeredFor()
                }
                override fun onClosed() {
                    diag("device_closed", "open" to mine.generation)
                    // The device's close is terminal for every live session built on it;
                    // sessionsOf stays 0 when the device never opened, and then no session is
                    // touched.
                    if (sessionsOf != 0L)
                        live.filter { it.deviceGeneration == sessionsOf }.forEach(::ended)
                    resolvedFor()
                    answeredFor()
                }
            })
        }.getOrElse {
            // backend.open threw, so no callback will come; the counters are not raised and no
            // open timeout is scheduled.
            opening = null
            return done(PrepareResult.Failed("camera not opened: ${it.message ?: it.javaClass.simpleName}"))
        }
        // Both counts rise only after backend.open returned, and the open timeout closes the
        // device if this opening is still pending after openMs.
        unanswered++
        unclosed++
        thread.postDelayed(timeouts.openMs) { if (opening === mine) closeDevice("not opened within ${timeouts.openMs} ms") }
    }

    /**
     * Answer of a preparation: a reason on failure, or the sensor size, fps range and clock facts
     * on success.
     */
    sealed class PrepareResult {
        data class Failed(val reason: String) : PrepareResult()

        data class Ready(
            val sensorWidth: Int,
            val sensorHeight: Int,
            val fpsRange: Range<Int>,
            val timestampSource: Int,
            val perFrameControl: Boolean,
            /** Null when the camera offers no fitting viewfinder size. */
            val viewfinderSize: Size?,
        ) : PrepareResult()
    }

    /**
     * Both generations are bumped so queued prepares and attaches act as overtaken; torch, AE lock
     * and exposure are reset while zoom and focus are kept for the next open.
     */
    fun close() {
        preparationGeneration.incrementAndGet()
        attachGeneration.incrementAndGet()
        thread.postFront {
            torch = false
            aeLock = false
            exposure = 0
            closeDevice("closed")
        }
    }

    /** Returns at once; the thread quits when the camera is released or the dispose timeout passes. */
    fun dispose() {
        // Only the first call proceeds; later ones return at once.
        if (!disposed.compareAndSet(false, true)) return
        disposal = Disposal.PENDING
        preparationGeneration.incrementAndGet()
        attachGeneration.incrementAndGet()
        thread.postFront {
            // Runs at the front of the queue, closing the device and scheduling the overdue check
            // before trying a clean quit.
            closeDevice("host disposed")
            diag("host_disposing", "sessions" to live.size, "devices" to unclosed)
            thread.postDelayed(timeouts.disposeMs) { disposalOverdue() }
            // With nothing open and no live session the thread quits here immediately.
            quitWhenReleased()
        }
    }

    /**
     * Marks the release unconfirmed and quits at once, unless some opening has not had any
     * callback yet; then it waits for resolvedFor to schedule the quit.
     */
    private fun disposalOverdue() {
        if (quit) return
        disposal = Disposal.UNCONFIRMED
        // An opening still without any callback delays the forced quit.
        if (unanswered == 0) return quitNow(forced = true)
        overdue = true
        diag("host_dispose_unconfirmed", "openings" to unanswered, "sessions" to live.size,
            "devices" to unclosed)
    }

    /**
     * A clean quit needs disposal to have been asked for, no opening, no device, every opened
     * device confirmed closed and every session ended.
     */
    private fun quitWhenReleased() {
        if (disposed.get() && opening == null && device == null && unclosed == 0 && live.isEmpty())
            quitNow(forced = false)
    }

    /**
     * Records whether the quit was forced before quitting the looper; later posts are refused and
     * handled on the caller's side.
     */
    private fun quitNow(forced: Boolean) {
        if (quit) return
        quit = true
        diag("host_quit", "forced" to forced, "overdue" to overdue,
            "openings" to unanswered, "sessions" to live.size, "devices" to unclosed,
            "retired" to retired.size, "waiting" to whenUnused.size)
        quitClean = !forced
        disposal = if (forced) Disposal.UNCONFIRMED else Disposal.RELEASED
        thread.quit()
    }

    /**
     * Raises the open generation and fails any pending opening, then drops the encoder, reporting
     * the loss to evidence only when the current session used it and to the listener only when no
     * detach was under way. Waiters are always finished. The session reference is cleared without
     * closing its handle and stays in live until the device's onClosed ends it.
     */
    private fun closeDevice(reason: String) {
        openGeneration++
        opening?.let { opening = null; it.done(PrepareResult.Failed("camera closed while opening: $reason")) }
        attachment?.let { attachment = null
            diag("encoder_lost", "reason" to reason)
            if (session?.encoder === it) runCatching { evidence?.onSessionLost(reason) }
            if (!it.detaching) runCatching { it.listener.onEncoderSurfaceError("camera closed: $reason") }
            finishWaiters(it) }
        session = null
        timestampSource = 0
        perFrameControl = false
        device?.let { device = null
            diag("device_closing", "reason" to reason)
            runCatching { it.close() } }
        previewChanged()
    }

    /**
     * A detaching encoder is left out; with no device this does nothing, with no surfaces it
     * closes the current session, and otherwise it starts a new session that replaces the current
     * one.
     */
    private fun reconfigure() {
        val encSurface = attachment?.takeIf { !it.detaching }
        val vf = viewfinder
        if (device == null) return
        when {
            encSurface == null && vf == null -> {
                session?.let(::closeSession)
                session = null
            }
            else -> startSession(encSurface, vf, facts?.streamUseCases == true)
        }
    }

    /**
     * Registers the session as current and live before creating it, so callbacks and the configure
     * timeout can compare against it.
     */
    private fun startSession(encoder: Attachment?, vf: Viewfinder?, useCases: Boolean) {
        val dev = device ?: return
        val found = facts ?: return
        val mine = Sess(++sessionGeneration, deviceGeneration, encoder, vf, useCases)
        session = mine
        live.add(mine)
        previewChanged()
        // Asks for the sensor timestamp base only for encoder sessions on API 33 or later whose
        // camera reports timestamp source 1.
        val claimed = encoder != null && backend.api >= 33 && found.timestampSource == 1
        runCatching {
            mine.report = dev.createSession(
                SessionSpec(encoder?.surface, vf?.surface, claimed, useCases, range!!,
                    encoder?.size ?: vf?.size),
                object : CameraBackend.SessionEvents {
                    override fun onConfigured(session: CameraBackend.Session) {
                        // A session configured after being replaced is closed straight away.
                        if (this@Camera2CaptureHost.session !== mine) return runCatching { session.close() }.let {}
                        mine.handle = session
                        mine.configured = true
                        // A viewfinder dropped before configuration can be released now that
                        // configured makes holds depend on running sequences.
                        if (mine.viewfinderDropped) mine.viewfinder?.let { letGo(it.surface) }
                        // Describes the session's clock to the evidence listener and keeps the tag
                        // supplier it returns for the requests.
                        if (encoder != null) { val report = mine.report
                        val stated = SensorClockSession(mine.deviceGeneration, mine.generation,
                            report?.timestampBase, report?.readoutTimestampsDisabled, backend.api)
                        diag("session_configured", "timestampBase" to stated.timestampBase,
                            "readoutTimestampsDisabled" to stated.readoutTimestampsDisabled,
                            "viewfinder" to (mine.viewfinder != null), "streamUseCases" to mine.streamUseCases)
                        mine.tags = runCatching { evidence?.onSessionConfigured(stated) }.getOrNull() }
                        else diag("session_configured", "viewfinder" to true)
                        // A failed submit has already marked the session lost, so no ready signal
                        // follows.
                        if (!submit(mine)) return
                        previewChanged()
                        // Readiness is sent once and only while this encoder is still the
                        // attachment.
                        if (encoder != null && !encoder.ready && attachment === encoder) {
                            encoder.ready = true
                            runCatching { encoder.listener.onEncoderSurfaceReady(encoder.size.width,
                                encoder.size.height, encoder.rotation) }
                        }
                    }
                    // Ends the session's hold on its surfaces, then tries the next fallback in
                    // sessionFailed.
                    override fun onConfigureFailed() {
                        ended(mine)
                        sessionFailed(mine, "session configuration failed")
                    }
                    // Closing the current session is treated as a loss, while a replaced one only
                    // ends its hold on its surfaces.
                    override fun onClosed() {
                        ended(mine)
                        if (this@Camera2CaptureHost.session === mine) lost(mine, "capture session closed")
                    }
                    /** Evidence goes out only for the current session with an encoder. */
                    private fun tagged(): CaptureEvidenceListener? = mine.takeIf {
                        this@Camera2CaptureHost.session === it && it.encoder != null
                    }?.let { this@Camera2CaptureHost.evidence }
                    override fun onStarted(tag: Any?, frameNumber: Long, timestampNs: Long) =
                        tagged()?.onFrameStarted(tag, frameNumber, timestampNs) ?: Unit
                    override fun onReadout(frameNumber: Long, timestampNs: Long) =
                        tagged()?.onReadoutStarted(frameNumber, timestampNs) ?: Unit
                    // Completion reports the frame, then ends a pending focus run when autofocus
                    // reports either locked state.
                    override fun onCompleted(frameNumber: Long, sensorTimestampNs: Long?, afState: Int?) {
                        tagged()?.onFrameCompleted(frameNumber, sensorTimestampNs)
                        if (this@Camera2CaptureHost.session === mine && awaitingFocus &&
                            (afState == AF_STATE_FOCUSED_LOCKED ||
                                afState == AF_STATE_NOT_FOCUSED_LOCKED)) {
                            awaitingFocus = false
                            if (focusLocked != true)
                                // While the focus lock is on, the state stays "LOCKED" and only
                                // the waiting flag is cleared.
                                focusState = if (afState == AF_STATE_FOCUSED_LOCKED)
                                    "FOCUSED" else "NOT_FOCUSED"
                            publish()
                        }
                    }
                    // Every drop is reported with its kind and generations; only drops of encoder
                    // frames also go to onFrameDropped.
                    override fun onDropped(
                        frameNumber: Long, encoder: Boolean, bufferLost: Boolean, note: String?
                    ) {
                        val listener = tagged() ?: return
                        runCatching { listener.onFrameDropReport(FrameDrop(
                            if (bufferLost) FrameDrop.Kind.BUFFER_LOST else FrameDrop.Kind.CAPTURE_FAILED,
                            frameNumber, encoder, mine.generation, mine.deviceGeneration, note)) }
                        if (encoder) listener.onFrameDropped(frameNumber)
                    }
                    // Ending the last sequence that writes a dropped viewfinder releases it, and
                    // then the detach barrier is checked.
                    override fun onSequenceEnded(sequence: Int) {
                        if (mine.viewfinderRunning.remove(sequence) && mine.viewfinderDropped)
                            mine.viewfinder?.let { letGo(it.surface) }
                        mine.running.remove(sequence)
                        barrierIfReached(mine)
                    }
                    override fun onActive() { mine.active = true; mine.idle = false }
                    // Ignored while sequences still run, because a previous sequence can idle
                    // after its successor has started.
                    override fun onIdle() {
                        // A previous sequence can idle after its successor started.
                        if (mine.running.isNotEmpty()) return
                        if (mine.active) mine.idle = true
                        mine.active = false
                        barrierIfReached(mine)
                    }
                },
            )
        }.onFailure {
            // createSession threw, so the session is ended at once and the fallback chain
            // continues.
            ended(mine)
            return sessionFailed(mine, "session not created: ${it.message ?: it.javaClass.simpleName}")
        }
        diag("session_creating", "encoder" to (encoder != null), "viewfinder" to (vf != null),
            "sensorBase" to claimed, "streamUseCases" to useCases)
        // A session not configured in time goes through the same fallbacks as a configuration
        // failure.
        thread.postDelayed(timeouts.configureMs) {
            if (session === mine && !mine.configured)
                sessionFailed(mine, "session not configured within ${timeouts.configureMs} ms")
        }
    }

    /** Retries with fewer outputs before giving up on the encoder or the viewfinder. */
    private fun sessionFailed(sess: Sess, reason: String) {
        if (session !== sess) return
        diag("session_failed", "reason" to reason, "streamUseCases" to sess.streamUseCases,
            "viewfinder" to (sess.viewfinder != null))
        session = null
        val encoder = sess.encoder
        when {
            sess.streamUseCases -> startSession(encoder,
                sess.viewfinder?.takeIf { !sess.viewfinderDropped }, false)
            encoder != null && sess.viewfinder != null ->
                startSession(encoder, vf = null, useCases = false)
            encoder != null -> {
                if (attachment === encoder) attachment = null
                closeSession(sess)
                runCatching { encoder.listener.onEncoderSurfaceError(reason) }
                finishWaiters(encoder)
            }
            else -> {
                previewFailure = reason
                closeSession(sess)
                previewChanged()
            }
        }
    }

    /**
     * Any exception from closing is swallowed; the session's end still arrives through its
     * callbacks.
     */
    private fun closeSession(sess: Sess) { runCatching { sess.handle?.close() } }

    /** A terminal callback ends the session's hold on its surfaces. */
    private fun ended(sess: Sess) {
        if (sess.ended) return
        sess.ended = true
        live.remove(sess)
        sess.surfaces().forEach(::letGo)
        quitWhenReleased()
    }

    /**
     * Does nothing while any live session holds the surface; otherwise it runs the waiting
     * callbacks, each guarded, and releases a retired surface.
     */
    private fun letGo(surface: Surface) {
        if (inUse(surface)) return
        whenUnused.remove(surface)?.forEach { runCatching(it) }
        releaseIfRetired(surface)
    }

    private fun inUse(surface: Surface) = live.any { it.holds(surface) }

    /** Finishes an encoder detach once all sequences ended and the session went idle. */
    private fun barrierIfReached(sess: Sess) {
        val encoder = sess.encoder ?: return
        if (!encoder.detaching || encoder.done || !sess.stopping || sess.barrierPosted ||
            attachment !== encoder || session !== sess) return
        val now = SystemClock.elapsedRealtime()
        if (sess.running.isEmpty() && sess.sequencesEndedMs < 0L) sess.sequencesEndedMs = now - encoder.startedMs
        if (sess.idle && sess.idleMs < 0L) sess.idleMs = now - encoder.startedMs
        if (sess.running.isEmpty() && sess.idle) {
            sess.barrierPosted = true
            thread.post {
                sess.barrierPosted = false
                if (encoder.done || attachment !== encoder || session !== sess) return@post
                if (sess.running.isEmpty() && sess.idle && !sess.active) {
                    finishDetach(encoder, sess)
                } else {
                    diag("encoder_barrier_voided", "running" to sess.running.size,
                        "idle" to sess.idle, "active" to sess.active)
                }
            }
        }
    }

    /**
     * Clears the current session and records the reason as the preview failure; an encoder still
     * attached is told of the loss unless it is detaching, in which case the detach completes its
     * waiters.
     */
    private fun lost(sess: Sess, reason: String) {
        session = null
        previewFailure = reason
        previewChanged()
        diag("session_lost", "reason" to reason)
        val encoder = sess.encoder ?: return
        if (attachment !== encoder) return
        runCatching { evidence?.onSessionLost(reason) }
        // A detach in progress completes its waiters itself.
        if (encoder.detaching) return finishDetach(encoder, null)
        attachment = null
        runCatching { encoder.listener.onEncoderSurfaceError(reason) }
    }

    /**
     * Submits the repeating request and, if given, a one-shot trigger. With
     * [viewfinderRescue] a refused request is retried without the viewfinder.
     */
    private fun submit(
        sess: Sess,
        trigger: RequestSpec.Trigger = RequestSpec.Trigger.NONE,
        viewfinderRescue: Boolean = false,
    ): Boolean {
        val handle = sess.handle ?: return false
        val encoder = sess.encoder
        // A draining encoder takes no new requests.
        if (encoder != null && encoder.detaching) return true
        return runCatching {
            // The repeating request always goes first, so a trigger capture runs on top of the new
            // settings.
            val repeat = requests(sess, encoder, RequestSpec.Trigger.NONE)
            submitted(sess, repeat, handle.repeat(repeat))
            if (trigger != RequestSpec.Trigger.NONE) {
                val triggered = requests(sess, encoder, trigger)
                submitted(sess, triggered, handle.capture(triggered))
            }
        }.fold(
            onSuccess = { true },
            onFailure = {
                if (viewfinderRescue && encoder != null && !sess.viewfinderDropped) {
                    sess.viewfinderDropped = true
                    diag("viewfinder_resume_refused",
                        "reason" to (it.message ?: it.javaClass.simpleName))
                    previewChanged()
                    return submit(sess)
                }
                lost(sess, "request refused: ${it.message ?: it.javaClass.simpleName}")
                closeSession(sess)
                false
            },
        )
    }

    /**
     * Targets the viewfinder only while it has not been dropped, and takes a fresh tag from the
     * supplier for each request.
     */
    private fun requests(sess: Sess, encoder: Attachment?, trigger: RequestSpec.Trigger) =
        RequestSpec(
            sess.tags?.invoke(),
            encoder != null,
            sess.viewfinder != null && !sess.viewfinderDropped,
            range!!,
            zoom,
            focus,
            trigger,
            torch,
            aeLock,
            exposure,
        )

    /**
     * Every submitted sequence clears idle, so the barrier waits for a new idle after it.
     */
    private fun submitted(sess: Sess, spec: RequestSpec, sequence: Int) {
        sess.idle = false
        sess.running.add(sequence)
        if (spec.viewfinder) sess.viewfinderRunning.add(sequence)
    }

    /**
     * Resubmits only for a configured encoder session that has a tag supplier, so new requests
     * carry a fresh tag.
     */
    override fun refreshProbe() {
        thread.post {
            val sess = session ?: return@post
            if (sess.encoder != null && sess.configured && sess.tags != null) submit(sess)
        }
    }

    /**
     * Counts an attach that is posted but not yet run as attached.
     */
    fun isEncoderAttached(): Boolean = attachment != null || pendingAttach.get() != 0L

    override fun attachEncoderSurface(
        surface: Surface,
        width: Int,
        height: Int,
        listener: EncoderSurfaceListener,
    ) {
        if (disposed.get()) {
            listener.onEncoderSurfaceError(DISPOSED)
            return
        }
        // pendingAttach is set before posting, so a preparation or cancellation in the meantime
        // leaves the device open.
        val generation = attachGeneration.incrementAndGet()
        val wanted = sensorSize(width, height)
        pendingAttach.set(generation)
        val posted = thread.post {
            // Clears the pending mark only if no newer attach replaced it.
            pendingAttach.compareAndSet(generation, 0L)
            // An overtaken attach is answered only when disposal or a close made it stale; a
            // replacing attach or detach leaves it unanswered.
            if (attachGeneration.get() != generation) {
                // Only a close or dispose answers it; a later attach or a detach replaced it on purpose.
                if (disposed.get()) listener.onEncoderSurfaceError(DISPOSED)
                else if (device == null) listener.onEncoderSurfaceError("camera closed")
                return@post
            }
            val found = facts
            if (disposed.get()) return@post listener.onEncoderSurfaceError(DISPOSED)
            if (device == null || found == null)
                return@post listener.onEncoderSurfaceError("camera not open")
            if (attachment != null) return@post listener.onEncoderSurfaceError("an encoder surface is already attached")
            // The surface must match the prepared size in landscape form; attaching 720x1280 to a
            // camera prepared at 1280x720 passes.
            if (size != wanted)
                return@post listener.onEncoderSurfaceError("prepared camera size $size != encoder $wanted")
            // A failing display rotation reads as 0 before being turned into the upright rotation.
            val rotation = found.uprightRotation(runCatching { displayRotation() }.getOrDefault(0))
            attachment = Attachment(surface, wanted, listener, rotation)
            diag("encoder_attach", "rotation" to rotation)
            reconfigure()
        }
        // A refused post means the looper has quit, so the pending mark is cleared and disposal is
        // reported.
        if (!posted) {
            pendingAttach.compareAndSet(generation, 0L)
            listener.onEncoderSurfaceError(DISPOSED)
        }
    }

    /**
     * Bumps the attach generation so an attach still queued is dropped, then on the host thread
     * either answers at once when nothing is attached or joins the detach. The first caller turns
     * off the torch and stops repeating; without a configured session or when stopping fails the
     * detach finishes at once, otherwise the barrier or the settle timeout finishes it.
     */
    override fun detachEncoderSurface(urgent: Boolean, onDetached: (DetachOutcome) -> Unit) {
        attachGeneration.incrementAndGet()
        val work: () -> Unit = {
            val encoder = attachment
            if (encoder == null) {
                onDetached(DetachOutcome(null, 0L))
            } else {
                encoder.waiters.add(onDetached)  // a second caller joins the detach in progress
                if (!encoder.detaching) {
                    encoder.detaching = true
                    encoder.startedMs = SystemClock.elapsedRealtime()
                    if (torch) { torch = false; publish() }
                    diag("encoder_detach", "urgent" to urgent)

                    val sess = session?.takeIf { it.encoder === encoder && it.configured }
                    val stopped = sess != null && runCatching {
                        sess.handle!!.stopRepeating()
                    }.isSuccess
                    if (!stopped) {
                        finishDetach(encoder, null)
                    } else {
                        sess.stopping = true
                        // Fallback in case the drain barrier is never reached.
                        thread.postDelayed(timeouts.detachSettleMs) { finishDetach(encoder, null) }
                        // The barrier may already be reached.
                        barrierIfReached(sess)
                    }
                }
            }
        }
        // An urgent detach runs before queued work, and a refused post answers immediately with an
        // empty outcome.
        val posted = if (urgent) thread.postFront(work) else thread.post(work)
        if (!posted) onDetached(DetachOutcome(null, 0L))
    }

    /** The first of the barrier, the settle timeout or a session loss completes the detach. */
    private fun finishDetach(encoder: Attachment, settled: Sess?) {
        if (encoder.done) return
        if (settled != null) runCatching { evidence?.onFramesEnded(settled.generation) }
        val sess = settled ?: session.takeIf { it?.encoder === encoder }
        diag("encoder_detached", "framesEnded" to (settled != null),
            "sequencesEndedMs" to (sess?.sequencesEndedMs ?: -1L),
            "idleMs" to (sess?.idleMs ?: -1L))
        if (attachment === encoder) attachment = null
        session?.takeIf { it.encoder === encoder }?.let { session = null; closeSession(it) }
        finishWaiters(encoder)
        reconfigure()
    }

    /** Completes every waiter of the encoder once. */
    private fun finishWaiters(encoder: Attachment) {
        encoder.done = true
        val outcome = DetachOutcome(null,
            if (encoder.startedMs == 0L) 0L else SystemClock.elapsedRealtime() - encoder.startedMs)
        val callbacks = ArrayList(encoder.waiters)
        encoder.waiters.clear()
        callbacks.forEach { runCatching { it(outcome) } }
    }

    /**
     * A posted retire releases the surface once nothing holds it; if the post is refused after a
     * clean quit it is released on the caller's thread.
     */
    override fun retireSurface(surface: Surface) {
        val posted = thread.post {
            retired.add(surface)
            releaseIfRetired(surface)
        }
        if (!posted && quitClean) runCatching { surface.release() }
    }

    /**
     * A surface still held by a session or still used as the attached encoder waits in retired.
     */
    private fun releaseIfRetired(surface: Surface) {
        if (surface !in retired || inUse(surface)) return
        if (attachment?.surface === surface) return
        retired.remove(surface)
        runCatching { surface.release() }
    }

    /**
     * The preparation generation is captured first, so a viewfinder attached before a newer
     * prepare, close or dispose is dropped.
     */
    fun attachViewfinder(surface: Surface, width: Int, height: Int) {
        if (disposed.get()) return
        val generation = preparationGeneration.get()
        thread.post {
            if (disposed.get() || generation != preparationGeneration.get()) return@post
            viewfinder = Viewfinder(surface, Size(width, height))
            previewChanged()
            // While an encoder is attached the viewfinder is stored but the session is not
            // rebuilt; only the session's own dropped viewfinder on a valid surface, with
            // resumption allowed, is brought back.
            if (attachment != null) {
                // While recording, only the session's own dropped viewfinder may come back.
                val sess = session
                if (resumeViewfinderWhileRecording && sess != null &&
                    sess.encoder === attachment && sess.configured &&
                    !sess.stopping && sess.viewfinderDropped &&
                    sess.viewfinder?.surface === surface && surface.isValid) {
                    sess.viewfinderDropped = false
                    // Keeps the session's own Viewfinder record for the same surface, whose size
                    // matches the session's output.
                    viewfinder = sess.viewfinder
                    diag("viewfinder_resumed",
                        "width" to width, "height" to height)
                    submit(sess, viewfinderRescue = true)
                    previewChanged()
                } else {
                    diag("viewfinder_deferred", "width" to width, "height" to height)
                }
                return@post
            }
            diag("viewfinder_attach", "width" to width, "height" to height)
            reconfigure()
        }
    }

    /** [onReleased] runs only once the camera can no longer write the surface. */
    fun detachViewfinder(surface: Surface, onReleased: () -> Unit) {
        if (!thread.post {
            if (viewfinder?.surface === surface) viewfinder = null
            val sess = session?.takeIf { it.viewfinder?.surface === surface }
            previewChanged()
            if (!inUse(surface)) return@post onReleased()
            whenUnused.getOrPut(surface) { ArrayList() }.add(onReleased)
            if (sess == null) return@post
            diag("viewfinder_detach", "recording" to (sess.encoder != null))
            if (sess.encoder != null && attachment === sess.encoder) {
                // The encoder keeps the session; only the viewfinder output is dropped.
                sess.viewfinderDropped = true
                if (sess.configured) submit(sess)
                previewChanged()
                letGo(surface)
            } else {
                session = null
                closeSession(sess)
                reconfigure()
            }
        } && quitClean) onReleased()
    }

    /**
     * Last published settings; volatile because applied() reads it from any thread.
     */
    @Volatile private var appliedSettings: CameraSettingsApplied? = null
    override var onChanged: ((CameraSettingsApplied) -> Unit)? = null

    override fun applied(): CameraSettingsApplied = appliedSettings ?: CameraSettingsApplied()

    /**
     * Resumes once the change was tried on the host thread, whether it took or not, and at once if
     * the post is refused.
     */
    override suspend fun apply(request: CameraSettingsPayload) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val posted = thread.post {
                runCatching { applyNow(request) }
                if (continuation.isActive) continuation.resume(Unit)
            }
            if (!posted && continuation.isActive) continuation.resume(Unit)
        }
    }

    /**
     * Resumes with reportNow's answer, or with null when the post is refused or reportNow throws.
     */
    suspend fun applyAndReport(
        request: CameraSettingsPayload,
    ): CameraSettingsApplied? = suspendCancellableCoroutine { continuation ->
        val posted = thread.post {
            val report = runCatching { reportNow(request) }.getOrNull()
            if (continuation.isActive) continuation.resume(report)
        }
        if (!posted && continuation.isActive) continuation.resume(null)
    }

    /**
     * Applies a change and reports the result only if the camera took it;
     * otherwise the previous settings are restored and null is returned.
     */
    private fun reportNow(request: CameraSettingsPayload): CameraSettingsApplied? {
        if (device == null) return null
        if (request.isQuery) return appliedSettings
        val sess = session?.takeIf { it.configured && !it.stopping && !it.ended } ?: return null
        if (sess.encoder?.detaching == true) return null
        val previous = SettingsSnapshot(zoom, focus, focusRun, awaitingFocus,
            focusLocked, focusState, torch, aeLock, exposure)
        if (applyNow(request.encodedFrame())) return appliedSettings
        zoom = previous.zoom
        focus = previous.focus
        focusRun = previous.focusRun
        awaitingFocus = previous.awaitingFocus
        focusLocked = previous.focusLocked
        focusState = previous.focusState
        torch = previous.torch
        aeLock = previous.aeLock
        exposure = previous.exposure
        publish()
        return null
    }

    /** A request that sets nothing only asks for the current settings. */
    private val CameraSettingsPayload.isQuery: Boolean
        get() = zoom == null && focusX == null && focusY == null && focusLock == null &&
            torch == null && aeLock == null && exposureBias == null

    /** Maps the focus point into the orientation of the encoded frame. */
    private fun CameraSettingsPayload.encodedFrame(): CameraSettingsPayload {
        val x = focusX ?: return this
        val y = focusY ?: return this
        val rotation = attachment?.rotation
            ?: facts?.let { it.uprightRotation(runCatching { displayRotation() }.getOrDefault(0)) }
            ?: 0
        val (nx, ny) = focusInEncodedFrame(x, y, rotation)
        return copy(focusX = nx, focusY = ny)
    }

    /**
     * Clamps each given setting to the camera's abilities, then sets up focus: a lock without
     * coordinates reuses the current point or the centre, so a lock on an unfocused camera targets
     * 0.5,0.5. An unlock without coordinates cancels focus. The result is true only when a
     * configured session accepted the requests.
     */
    private fun applyNow(request: CameraSettingsPayload): Boolean {
        val found = facts ?: return false
        if (device == null) return false
        var trigger = RequestSpec.Trigger.NONE
        request.zoom?.let { zoom = it.coerceIn(found.zoomMin, found.zoomMax) }
        request.torch?.let { torch = it && found.flash }
        request.aeLock?.let { aeLock = it && found.aeLock }
        request.exposureBias?.let {
            // A camera without an exposure range always gets 0, whatever bias was asked for.
            exposure = found.exposureRange?.let { range -> it.coerceIn(range) } ?: 0
        }
        val coordinates = request.focusX?.coerceIn(0f, 1f)?.let { x ->
            request.focusY?.coerceIn(0f, 1f)?.let { y -> x to y } }
            ?: if (request.focusLock == true) focus ?: (0.5f to 0.5f) else null
        if (coordinates != null) {
            val lock = request.focusLock == true
            // Without focus regions the point is not stored and no trigger is sent; the state
            // reads "UNSUPPORTED".
            if (!found.focusRegions) {
                focusLocked = false
                focusState = "UNSUPPORTED"
            } else {
                focus = coordinates
                focusLocked = lock
                focusState = if (lock) "LOCKED" else "FOCUSING"
                awaitingFocus = true
                trigger = RequestSpec.Trigger.START
                val focusAttempt = ++focusRun
                // An unlocked focus point falls back to continuous focus after a while.
                if (!lock) thread.postDelayed(timeouts.focusCancelMs) {
                    if (focusRun == focusAttempt && focus != null) cancelFocus()
                }
            }
        } else if (request.focusLock == false) {
            return cancelFocus()
        }
        val submitted = session?.takeIf { it.configured }?.let { submit(it, trigger) } == true
        publish()
        return submitted
    }

    /**
     * Bumps the focus run so a pending auto-cancel becomes void, clears the point and state, and
     * sends a cancel trigger to a configured session.
     */
    private fun cancelFocus(): Boolean {
        ++focusRun
        focus = null
        awaitingFocus = false
        focusLocked = false
        focusState = null
        val submitted = session?.takeIf { it.configured }
            ?.let { submit(it, RequestSpec.Trigger.CANCEL) } == true
        publish()
        return submitted
    }

    /** Publishes the settings when they changed. */
    private fun publish() {
        val found = facts
        val applied = CameraSettingsApplied(
            found?.let { zoom } ?: appliedSettings?.zoom,
            found?.zoomMin,
            found?.zoomMax,
            focusLocked,
            focusState,
            found?.let { torch },
            found?.flash,
            if (found?.aeLock == true) aeLock else null,
            found?.takeIf { it.exposureRange != null }?.let { exposure },
            found?.exposureRange?.first,
            found?.exposureRange?.last,
            found?.takeIf { it.exposureRange != null }?.exposureStep,
            found?.front,
            found?.let { hasFront },
        )
        if (applied == appliedSettings) return
        appliedSettings = applied
        runCatching { onChanged?.invoke(applied) }
    }

    companion object {
        /**
         * Names for the two autofocus states that end a focus run in onCompleted.
         */
        private const val AF_STATE_FOCUSED_LOCKED = 4
        private const val AF_STATE_NOT_FOCUSED_LOCKED = 5

        const val DIAGNOSTICS_PREFIX = "CAMERA2_HOST_DIAG"

        /** Failure reason once the host is disposed. */
        const val DISPOSED = "capture host disposed"

        private const val MAX_DIAGNOSTICS_CHARS = 512

        /** Landscape size, as the sensor outputs it. */
        fun sensorSize(width: Int, height: Int): Size = Size(maxOf(width, height), minOf(width, height))

        /**
         * Prefers an exact fixed range, then the narrowest range containing the
         * rate, then the fastest range below it, then the slowest offered.
         */
        fun snapFpsRange(fps: Int, ranges: Collection<Range<Int>>): Range<Int> {
            val wanted = fps.coerceIn(1, 120)
            ranges.firstOrNull { it.lower == wanted && it.upper == wanted }?.let { return it }
            ranges.filter { it.lower <= wanted && it.upper >= wanted }
                .minByOrNull { it.upper - it.lower }?.let { return it }
            ranges.filter { it.upper <= wanted }.maxByOrNull { it.upper }?.let { return it }
            return ranges.minByOrNull { it.upper } ?: Range(wanted, wanted)
        }

        /**
         * Largest offered size up to 854 wide that fits inside the encoder size,
         * preferring the encoder's aspect; otherwise the smallest fitting one.
         */
        internal fun viewfinderSize(encoder: Size, offered: List<Size>): Size? {
            val fitting = offered.filter { it.width <= encoder.width && it.height <= encoder.height }
            val shaped = fitting.filter { it.width * encoder.height == it.height * encoder.width }
                .ifEmpty { fitting }
            return shaped.filter { it.width <= 854 }.maxByOrNull { it.width.toLong() * it.height }
                ?: shaped.minByOrNull { it.width.toLong() * it.height }
        }
    }
}
