package video.pose.app.album.threads

import java.util.concurrent.CopyOnWriteArrayList

// An on/off latch that tracks whether a recording is active and notifies its
// subscribers the moment it flips TRUE -> FALSE.
class RecordingStops {

    @Volatile
    var active: Boolean = false
        private set

    /**
     * Iteration runs over a snapshot, so a listener may unsubscribe while fire() is running
     * without breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    // Subscribe to the "recording just stopped" edge. Returns an unsubscriber.
    fun subscribe(listener: () -> Unit): () -> Unit {
        listeners.add(listener)
        // Only one matching entry is removed, so a listener subscribed twice needs both
        // unsubscribers.
        return { listeners.remove(listener) }
    }

    // Feed the current recording state. A TRUE->FALSE transition fires every subscriber;
    // all other transitions do nothing.
    fun observe(running: Boolean) {
        val wasActive = active
        active = running
        // Repeated observe(false) calls fire nothing; only the edge from active to stopped
        // notifies.
        if (wasActive && !running) fire()
    }

    // Notify every subscriber now; a failing listener does not stop the others.
    fun fire() { for (l in listeners) runCatching { l() } }
}
