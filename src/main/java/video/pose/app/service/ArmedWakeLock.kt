package video.pose.app.service

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

/** Holds a CPU-only wake lock while armed and releases it otherwise. The lock is not
 * reference-counted, so repeated calls keep one desired state. */
class ArmedWakeLock(context: Context, private val nowElapsedMs: () -> Long = SystemClock::elapsedRealtime) {
    /**
     * Null when the power service is unavailable; every set() then reports not acquired.
     */
    private val lock = (context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)
        ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        ?.apply { setReferenceCounted(false) }

    @Synchronized
    fun set(held: Boolean, reason: String) {
        // Platform exceptions count as not held, so set() always reports a state and never throws.
        val acquired = runCatching {
            val current = lock ?: return@runCatching false
            if (held && !current.isHeld) current.acquire()
            if (!held && current.isHeld) current.release()
            current.isHeld
        }.getOrDefault(false)
        // A failed acquire is reported under a marked reason.
        PowerLocks.armed(acquired, if (held && !acquired) "$reason (not acquired)" else reason, nowElapsedMs())
    }

    @get:Synchronized
    val held: Boolean? get() = lock?.let { runCatching { it.isHeld }.getOrNull() }

    companion object { const val TAG = "posevideo:armed" }
}
