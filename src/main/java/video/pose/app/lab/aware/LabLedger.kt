/*
 * Counts opens and closes per resource kind and tracks live handles so leftovers can be reported
 * and swept. All state is guarded by the ledger's own monitor, which each handle also locks.
 * releaseAll frees every unpinned live handle, newest first.
 */
package video.pose.app.lab.aware

/**
 * The resource ledger. Every close is tolerant and counted; a failed
 * close is recorded rather than thrown.
 */
class LabLedger {
  inner class Owned(val kind: Res, private val closer: () -> Unit) {
    private var released = false
    private var pinned = false

    val isReleased: Boolean get() = synchronized(this@LabLedger) { released }
    val isPinned: Boolean get() = synchronized(this@LabLedger) { pinned }

    /** Ownership moved to another scope; [releaseAll] must not release it. */
    fun pin() = synchronized(this@LabLedger) { pinned = true }

    /** Release once; returns false if already released. */
    fun release(): Boolean {
      synchronized(this@LabLedger) {
        if (released) return false
        released = true
        live.remove(this)
        closed[kind.ordinal] += 1
      }
      // The closer runs outside the lock, so a slow closer cannot block the ledger; the handle is
      // already marked released and counted as closed even if it throws.
      try {
        closer()
      } catch (thrown: Throwable) {
        synchronized(this@LabLedger) { closeErrors += 1 }
      }
      return true
    }
  }

  private val opened = LongArray(Res.entries.size)
  private val closed = LongArray(Res.entries.size)
  private val live = mutableSetOf<Owned>()
  var closeErrors = 0L
    private set

  fun open(kind: Res, closer: () -> Unit = {}): Owned =
    synchronized(this) {
      opened[kind.ordinal] += 1
      Owned(kind, closer).also { live.add(it) }
    }

  fun active(kind: Res): Long = synchronized(this) { opened[kind.ordinal] - closed[kind.ordinal] }

  fun totalActive(): Long = synchronized(this) { live.size.toLong() }

  fun snapshot(): Map<String, Any> = synchronized(this) {
    buildMap {
      for (res in Res.entries) {
        put("${res.wire}_active", opened[res.ordinal] - closed[res.ordinal])
        put("${res.wire}_opened", opened[res.ordinal])
        put("${res.wire}_closed", closed[res.ordinal])
      }
      put("active_total", live.size.toLong())
      put("pinned", live.count { it.isPinned }.toLong())
      put("close_errors", closeErrors)
    }
  }

  fun releaseAll(): List<Res> {
    val leaked: List<Owned>
    synchronized(this) {
      // The live set keeps insertion order, so reversing it closes later resources before the ones
      // opened earlier.
      leaked = live.filterNot { it.isPinned }.reversed()
    }
    // A handle released concurrently elsewhere returns false and is left out of the returned
    // kinds.
    return leaked.mapNotNull { owned -> if (owned.release()) owned.kind else null }
  }
}
