package video.pose.app.ui.album

import androidx.media3.common.Player

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One decoder slot, held through a player that is stopped and released
 * at most once. Stale work can check [isReleased].
 */
internal class ArchiveDecoderLease(val player: Player) {
    private val released = AtomicBoolean(false)

    val isReleased: Boolean
        get() = released.get()

    /** Stops then releases exactly once, regardless of callback order. */
    fun release() {
        // Only the first caller wins the flag, so later or concurrent calls return without
        // touching the player.
        if (!released.compareAndSet(false, true)) return
        // Each step is guarded so a throwing stop still lets release run.
        runCatching { player.stop() }
        runCatching { player.release() }
    }
}
