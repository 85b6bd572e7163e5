package video.pose.app.media

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import video.pose.app.camera.CameraUseReservations

/**
 * One face take of a voiceover: it holds the face camera's reservation, runs its capture [Driver]
 * and tells when the face file is sealed. It is an isolated resource of the voiceover lifetime,
 * so a lost generation stops it, and an unconfirmed close quarantines the face camera.
 */
class FaceTrackRecorder private constructor(
    private val availability: FaceAvailability,
    private val lifetime: VoiceoverLifetime,
    private val lease: CameraUseReservations.Lease,
    private val driver: Driver,
    private val scope: CoroutineScope,
    private val failure: () -> Unit,
) : VoiceoverLifetime.Resource {
    /** The device side of a face take: camera, encoder and the face file. */
    interface Driver {
        /** Starts capturing; [failed] is called once when the capture breaks. */
        fun start(failed: () -> Unit)

        /** Turns to the other lens; false when there is none. */
        fun switchLens(): Boolean

        fun zoom(ratio: Float)

        /** Stops capturing and seals the file; [closed] tells whether the camera closed. */
        fun stop(closed: (Boolean) -> Unit)
    }

    private val stopped = AtomicBoolean(false)
    private val reported = AtomicBoolean(false)
    private val closed = CompletableDeferred<Boolean>()

    /** Completes once the face file is sealed (with whether the camera closed cleanly). */
    val sealed: Deferred<Boolean> get() = closed

    val active: Boolean get() = !stopped.get()

    fun switchLens(): Boolean = active && runCatching { driver.switchLens() }.getOrDefault(false)

    fun zoom(ratio: Float) {
        if (active) runCatching { driver.zoom(ratio) }
    }

    /** Ends the take by its owner; the lifetime no longer tears it down. */
    fun finish() {
        lifetime.detach(this)
        stop()
    }

    override val isolated: Boolean get() = true

    override fun release(onReleased: (released: Boolean) -> Unit) {
        stop()
        closed.invokeOnCompletion { onReleased(closed.getCompleted()) }
    }

    override fun quarantine(reason: String) {
        availability.reservations.invalidate(lease)
        availability.quarantine()
        report()
    }

    private fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        runCatching { driver.stop(::settle) }.onFailure { settle(false) }
    }

    private fun settle(cameraClosed: Boolean) {
        if (cameraClosed) {
            availability.reservations.confirmedRelease(lease, CameraUseReservations.ReleaseReceipt.faceClosed(lease))
        } else {
            quarantine("face camera not closed")
        }
        closed.complete(cameraClosed)
    }

    companion object {
        /**
         * Starts a face take for [generation]: null when the face camera is quarantined, not
         * permitted or taken, when the driver can't be built, or the generation is gone.
         */
        fun start(
            availability: FaceAvailability,
            lifetime: VoiceoverLifetime,
            generation: Long,
            scope: CoroutineScope,
            permitted: () -> Boolean,
            driver: () -> Driver,
            failure: () -> Unit,
            started: () -> Unit,
        ): FaceTrackRecorder? {
            if (availability.quarantined || !permitted()) return null
            val reservations = availability.reservations
            val lease = reservations.tryAcquire(CameraUseReservations.Use.FACE) ?: return null
            val built = runCatching(driver).getOrNull() ?: run {
                reservations.confirmedRelease(lease, CameraUseReservations.ReleaseReceipt.neverStarted(lease))
                return null
            }
            val track = FaceTrackRecorder(availability, lifetime, lease, built, scope, failure)
            reservations.retainOwner(lease, track)
            // A generation fenced before the attach has the track released in place.
            if (!lifetime.attach(generation, track)) return null
            started()
            runCatching { built.start(track::failed) }.onFailure { track.failed() }
            return track
        }
    }

    private fun failed() {
        scope.launch {
            finish()
            report()
        }
    }

    /** The take's failure is reported once, however it broke. */
    private fun report() {
        if (reported.compareAndSet(false, true)) failure()
    }
}
