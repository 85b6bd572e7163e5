package video.pose.app.chat

class ServerDownGate {
    /** Consecutive unreachable polls. */
    private var failures = 0

    /** Feed one poll outcome; true once enough consecutive failures occurred. */
    fun record(unreachable: Boolean): Boolean {
        // A single failed poll never trips the gate, and any success resets the streak.
        failures = if (unreachable) failures + 1 else 0
        return failures >= FAILURES_TO_SHOW
    }

    private companion object {
        const val FAILURES_TO_SHOW = 2
    }
}
