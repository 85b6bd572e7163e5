package video.pose.app.lab.aware

// Tracks owned resources so they can be released in reverse order of acquisition. Anything added after
// close() is released immediately instead of being kept.
internal class OwnedSet {
    private val items = ArrayList<LabLedger.Owned>()
    private var closed = false

    fun add(owned: LabLedger.Owned): LabLedger.Owned {
        val accepted =
            synchronized(this) {
                if (closed) {
                    false
                } else {
                    items += owned
                    true
                }
            }
        // A late item is released outside the lock, and still returned to the caller.
        if (!accepted) owned.release()
        return owned
    }

    fun release(kind: Res) {
        val drained =
            synchronized(this) {
                items.filter { it.kind == kind }.also { items.removeAll(it) }
            }
        // Newest of this kind is released first, outside the lock.
        for (owned in drained.asReversed()) owned.release()
    }

    fun close() {
        val drained =
            synchronized(this) {
                closed = true
                // The snapshot is taken under the lock; releases run after it, newest first.
                items.toList().asReversed()
            }
        for (owned in drained) owned.release()
    }
}
