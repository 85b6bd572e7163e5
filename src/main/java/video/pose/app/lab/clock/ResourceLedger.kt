package video.pose.app.lab.clock

/**
 * Exact per-resource open/closed ledger — not an aggregate count, so a
 * leaked resource is visible as the specific name left open.
 *
 *  - [acquire] is called where the resource is taken;
 *  - [release] where that resource's owner releases it.
 */
class ResourceLedger {
    private val held = LinkedHashMap<String, Int>()
    /**
     * Only ever grows; held drops a name at zero, so an empty held map means nothing is open.
     */
    private val taken = LinkedHashMap<String, Int>()

    fun acquire(name: String) {
        synchronized(this) {
            held[name] = (held[name] ?: 0) + 1
            taken[name] = (taken[name] ?: 0) + 1
        }
    }

    /** True when this name was actually held and is now released. */
    fun release(name: String): Boolean {
        synchronized(this) {
            // Releasing an unheld name returns false and changes nothing, so a duplicate release
            // never drives a count below zero.
            val count = held[name] ?: return false
            if (count <= 1) held.remove(name) else held[name] = count - 1
            return true
        }
    }

    fun holds(name: String): Boolean = synchronized(this) { held.containsKey(name) }

    /** What is open right now. */
    fun open(): List<String> = synchronized(this) {
        // A name held once shows bare; held twice, it shows as "name*2".
        held.map { (k, v) -> if (v == 1) k else "$k*$v" }
    }

    /** What was ever taken over the ledger's life. */
    fun everTaken(): List<String> = synchronized(this) {
        // Always suffixed, even for a single take, e.g. "name*1".
        taken.map { (k, v) -> "$k*$v" }
    }

    /** The resource check record. */
    fun check(): ClockLabRecord = synchronized(this) {
        // open() and everTaken() lock this again; JVM monitors are reentrant, so the nested
        // locking does not deadlock.
        ClockLabRecord(
            "resource_check",
            "ok" to held.isEmpty(),
            "open" to open(),
            "taken" to everTaken()
        )
    }
}
