package video.pose.app.media

import video.pose.app.camera.CameraUseReservations
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The face camera's shared availability state: its use reservations plus one irreversible
 * event ([quarantine]).
 */
class FaceAvailability {
    /** Reservations on the face camera's use. */
    internal val reservations = CameraUseReservations()

    /** Monotonic one-way fence: once set, it is never cleared. */
    private val fenced = AtomicBoolean(false)

    /** Whether [quarantine] has been called. */
    val quarantined: Boolean get() = fenced.get()

    /** THE irreversible event: idempotent. */
    fun quarantine() { fenced.set(true) }
}
