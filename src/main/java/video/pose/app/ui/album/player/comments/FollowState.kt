package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Blocker-based follow suspension: a manual scroll suspends following, resume clears it, and
 * any number of blockers hold the marker still independently.
 */
class FollowState {
    private var suspendedState by mutableStateOf(false)
    /**
     * A set counts each blocker once. Reassigning a new set, not mutating it, is what lets the
     * state observe the change.
     */
    private var blockers by mutableStateOf<Set<FollowBlocker>>(emptySet())

    /** Whether following is suspended — the "Auto-following paused" pill shows iff this is set. */
    val suspended: Boolean get() = suspendedState

    /** Whether the marker may advance now: following is not suspended and no blocker holds it still. */
    val autoScroll: Boolean get() = !suspendedState && blockers.isEmpty()

    /** Whether the "Auto-follow paused" pill shows: whenever following is suspended. */
    val showPill: Boolean get() = suspendedState

    /** The user dragged the list: follow stays suspended until they explicitly resume. */
    fun manualScroll() {
        suspendedState = true
    }

    /** Begin holding follow still for [blocker]; a repeat is a no-op. Leaves [suspended] alone. */
    fun begin(blocker: FollowBlocker) {
        if (blocker !in blockers) {
            // Once every blocker ends, following resumes unless a manual scroll suspended it.
            blockers = blockers + blocker
        }
    }

    /** Release [blocker]; a no-op when it wasn't held. */
    fun end(blocker: FollowBlocker) {
        if (blocker in blockers) {
            // Releasing the last blocker lets autoScroll turn true again unless following is
            // suspended.
            blockers = blockers - blocker
        }
    }

    /** Whether [blocker] currently holds. */
    fun isBlocked(blocker: FollowBlocker): Boolean = blocker in blockers

    /** The user's explicit resume: re-enables following and dismisses the pill. Leaves any
     * currently-held blockers in place; following advances only once those clear. */
    fun resume() {
        // With a blocker still held, autoScroll remains false after this.
        suspendedState = false
    }
}
