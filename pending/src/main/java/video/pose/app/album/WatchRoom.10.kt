package video.pose.app.album

import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair

class WatchRoom {
    /**
     * Starts at zero.
     */
    private val generation = AtomicLong()

    /** A playback op together with the time it was recorded, in milliseconds. */
    private data class PendingOp(val op: SyncOp, val atMs: Long)

    /** Mutable state of one scene edit, tied to the generation it was started in. */
    class SceneEdit(
        internal val generation: Long,
        internal val room: String?,
        internal val sync: WatchSync?,
        internal val scene: WatchScene?
    ) {
        internal var positionUs: Long? = null
        internal var openKey: Any? = null
        internal var binding: SceneBinding? = null
        internal var keepsClip = false
        internal var selection: List<Pair<MediaRef, String>>? = null
        // Starts as the scene given at construction, so it is null when the edit was created
        // without one.
        internal var latest = scene
    }

    sealed interface SyncOp {
        data class Seek(val positionUs: Long, val speed: Float) : SyncOp
        /**
         * Takes speed before position, the reverse of Seek and Play, so positional arguments must
         * follow this order.
         */
        data class Speed(val speed: Float, val positionUs: Long) : SyncOp
        data class Play(val positionUs: Long, val speed: Float) : SyncOp
        data class Pause(val positionUs: Long) : SyncOp
    }
}
