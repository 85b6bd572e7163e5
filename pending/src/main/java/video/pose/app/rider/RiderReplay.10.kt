package video.pose.app.rider

import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Replays a ride recording for the rider and publishes what the screen should show as a [View].
 */
class RiderReplay(
    private val service: CaptureService,
    private val scope: CoroutineScope,
    private val nowMonotonicMs: MonotonicClock,
) : AutoCloseable {

    private var live: Surface? = null
    /**
     * Starts at 0, the same as View.presses in the initial view.
     */
    private var presses: Long = 0
    /**
     * Exposed through the read-only StateFlow type; it starts with the default View, which is
     * closed with outcome CLOSED.
     */
    private val view: StateFlow<View> = MutableStateFlow(View())

    /**
     * mediaMs may be null while shownSeconds is always present; measuredAtMonotonicMs is a
     * monotonic instant, not wall-clock time.
     */
    class Seek(val mediaMs: Long?, val shownSeconds: Long, val measuredAtMonotonicMs: Long)

    /** Why this replay is where it is. */
    enum class Outcome {
        CLOSED,
        LOOKING,
        WAITING_UPLOAD,
        WAITING_MEDIA,
        SERVER_UNREACHABLE,
        BUFFERING,
        BUFFERING_INCOMPLETE,
        BUFFERING_UNREACHABLE,
        LOADED,
        FIRST_FRAME,
        PLAYING,
        ENDED,
        TRUNCATED,
        REST_NOT_SHOWN,
        UNAVAILABLE,
        TIMING_UNTRUSTED,
        REST_TIMING_UNTRUSTED,
        TIMING_PENDING,
        CANNOT_BE_SHOWN,
        PAIRING_ENDED,
        AUTHORITY_CHANGED,
        PLAYER_ERROR,
    }

    /**
     * Every default together describes a closed replay, so stage "CLOSED" and outcome CLOSED start
     * out matching.
     */
    data class View(
        val open: Boolean = false,
        val status: String = "",
        val stage: String = "CLOSED",
        val presses: Long = 0,
        val aspect: Float? = null,
        val outcome: Outcome = Outcome.CLOSED,
        val positionSeconds: Long? = null,
        val seek: Seek? = null,
        val canCheckAgain: Boolean = false,
        val notice: String? = null,
        val picture: Long = 0,
        val pictureShown: Boolean = true,
        val soundWithheld: Boolean = false,
        val live: String? = null,
        val cameraSource: Boolean = false,
        val recording: Boolean = false,
        /** Monotonic instant of the latest drawn moment; null until the first one. */
        val renderedAtMs: Long? = null,
    )

}
