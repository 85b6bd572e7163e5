package video.pose.app.chat

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

// Holds a Wi-Fi lock and a partial CPU wake lock while a connection or playback is active.
// Both locks are released a grace period after the last active state ends; a new active state
// cancels the pending release. The grace expiry is generation-guarded, so a stale expiry does
// nothing. Holds and timer are injected, so the policy is verifiable without a device.
class TalkServiceLocks(
    // The locks, injected (like the timer) so callers need not know the platform's lock types.
    private val holds: List<Hold>,
    private val timer: TalkTimer = ThreadTalkTimer,
    private val graceMs: Long = GRACE_MS,
    // Diagnostic log lines for every acquire and release decision.
    private val report: (String) -> Unit = {},
) {
    interface Hold {
        // The lock's log name ("wifi"/"wake").
        val name: String
        // Request (true) / release (false) the lock, reporting whether it is actually held
        // afterward. false means this device refused it.
        fun set(held: Boolean): Boolean
    }

    @Volatile var held: Boolean = false
        private set
    private var expiry: TalkTimerHandle? = null
    private var generation = 0L

    // Hold (and cancel any pending release) while either state is active; otherwise, if holding
    // and no grace is already pending, arm the grace.
    @Synchronized fun update(connection: Boolean, playback: Boolean, why: String) {
        if (connection || playback) {
            // Bumping the generation voids any grace expiry already queued, even if the cancel
            // below throws or the callback is already waiting on this monitor.
            generation++
            try { expiry?.cancel() } catch (_: Throwable) {}
            expiry = null
            acquire(why)
        } else if (held && expiry == null) {
            // Captured now; any later update or release changes generation, so this expiry then
            // does nothing.
            val scheduledGeneration = generation
            // If the timer cannot be scheduled, the locks are released now.
            expiry = try {
                timer.schedule(graceMs) { expire(scheduledGeneration) }
            } catch (_: Throwable) {
                null
            }
            if (expiry == null) {
                note("event=talk locks grace_unavailable")
                release("grace_unavailable")
            }
        }
        // else: already idle - nothing held, or a release already pending
    }

    @Synchronized private fun expire(scheduledGeneration: Long) {
        if (scheduledGeneration != generation) return
        release("grace")
    }

    // Synchronous: the locks are released before this returns.
    @Synchronized fun release(why: String) {
        generation++
        try { expiry?.cancel() } catch (_: Throwable) {}
        expiry = null
        // The cancellation above runs even when nothing is held, so an idle release still voids a
        // pending expiry.
        if (!held) return
        held = false
        for (h in holds) try { h.set(false) } catch (_: Throwable) {}
        note("event=talk locks held=false why=$why")
    }

    private fun acquire(why: String) {
        // Locks are not re-requested while held, so one refused earlier stays unheld until a
        // release and a new active state.
        if (held) return
        var any = false
        for (h in holds) {
            // A refused lock stays unheld; the other still counts.
            val ok = try { h.set(true) } catch (_: Throwable) { false }
            if (ok) any = true
        }
        // True if at least one lock was granted. If all are refused, held stays false and update
        // never arms a grace.
        held = any
        note("event=talk locks held=$held why=$why")
    }

    // A throwing report must not abort a lock change midway.
    private fun note(line: String) { try { report(line) } catch (_: Throwable) {} }

    companion object {
        // Grace before releasing the locks once nothing is active.
        const val GRACE_MS = 30_000L

        const val TAG = "posevideo:talk"

        // The two platform locks, each created inside a catch: a throw leaves that lock null
        // (unheld).
        fun platform(context: Context): List<Hold> {
            // The application context avoids tying the locks to a shorter-lived component.
            val app = context.applicationContext
            // Low-latency mode on 29+, high-performance mode below.
            val wifiMode = if (Build.VERSION.SDK_INT >= 29)
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF
            // Neither lock is reference-counted, so one release frees it however many acquires
            // came before.
            val wifi = try {
                (app.getSystemService(WifiManager::class.java))
                    ?.createWifiLock(wifiMode, TAG)
                    ?.apply { setReferenceCounted(false) }
            } catch (_: Throwable) { null }
            val wake = try {
                (app.getSystemService(PowerManager::class.java))
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                    ?.apply { setReferenceCounted(false) }
            } catch (_: Throwable) { null }
            return listOf(
                object : Hold {
                    override val name = "wifi"
                    override fun set(held: Boolean): Boolean = try {
                        if (wifi == null) false else {
                            // The isHeld checks make repeated calls harmless; the result is the
                            // lock's actual state, not the request.
                            if (held && !wifi.isHeld) wifi.acquire()
                            if (!held && wifi.isHeld) wifi.release()
                            wifi.isHeld
                        }
                    } catch (_: Throwable) { false }
                },
                object : Hold {
                    override val name = "wake"
                    override fun set(held: Boolean): Boolean = try {
                        if (wake == null) false else {
                            if (held && !wake.isHeld) wake.acquire()
                            if (!held && wake.isHeld) wake.release()
                            wake.isHeld
                        }
                    } catch (_: Throwable) { false }
                },
            )
        }
    }
}
