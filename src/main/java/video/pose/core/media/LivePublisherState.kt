package video.pose.core.media

import kotlinx.serialization.Serializable

/**
 * The publish lifecycle of one live stream.
 *
 *   IDLE ─▶ CONNECTING ─▶ LIVE ◀──┐
 *                  │        │     │
 *                  │        ▼     │
 *                  │   BACKPRESSURE
 *                  ▼        │
 *               RETRYING ◀──┘
 *                  │
 *                  ▼
 *               ENDED
 *
 * `RETRYING` leads back to `CONNECTING`. Every non-terminal state may also go straight to `ENDED`.
 */
@Serializable
enum class LivePublisherState {
    /**
     * Serialized by constant name, so renaming a state changes its stored form.
     */
    IDLE, CONNECTING, LIVE, BACKPRESSURE, RETRYING, ENDED;

    /**
     * The legal transitions. `ENDED` is terminal. A self-transition is always allowed.
     */
    fun canTransition(to: LivePublisherState): Boolean {
        // Checked first, so ENDED to ENDED is also allowed.
        if (to == this) return true                                            // idempotent re-assert
        // There is no else branch, so a new state fails to compile until it gets its own rule.
        return when (this) {
            IDLE       -> to == CONNECTING || to == ENDED
            CONNECTING -> to == LIVE || to == RETRYING || to == ENDED
            LIVE       -> to == BACKPRESSURE || to == RETRYING || to == ENDED
            BACKPRESSURE -> to == LIVE || to == RETRYING || to == ENDED
            RETRYING   -> to == CONNECTING || to == ENDED                       // retry, or give up
            ENDED      -> false                                                 // terminal
        }
    }
}
