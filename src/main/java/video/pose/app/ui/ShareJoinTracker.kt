package video.pose.app.ui

/**
 * Decides whether a pending share fires once a group is joined, never firing on an outcome
 * from before the share was armed.
 */
internal class ShareJoinTracker {
    /** The sequence to wait past before firing, or null when nothing is pending. */
    private var base: Long? = null

    /** Start waiting for an outcome newer than [seq]. */
    fun arm(seq: Long) {
        base = seq
    }

    /** Stop waiting, so nothing fires later. */
    fun disarm() {
        base = null
    }

    /**
     * Route one outcome at [seq]: fire when a group is joined, drop on an error, otherwise wait.
     * Outcomes not newer than the armed sequence, or arriving while disarmed, always wait.
     */
    fun decide(joinedGroup: String?, error: String?, seq: Long): ShareJoin {
        val waitingSince = base ?: return ShareJoin.WAIT
        // An equal sequence counts as old, so after arm(5) an outcome at 5 still waits.
        if (seq <= waitingSince) return ShareJoin.WAIT
        // A joined group wins even when an error is also set. This never clears the armed
        // sequence.
        return if (joinedGroup != null) ShareJoin.FIRE else if (error != null) ShareJoin.DROP else ShareJoin.WAIT
    }
}
