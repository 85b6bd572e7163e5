/*
 * Holds a list of locks while nearby transfers are served, and drops them all at a scheduled
 * deadline, when disabled, or on an explicit release. Each touch acquires every hold not switched
 * off through use and moves the deadline to at most capMs after the last extending touch.
 * releaseSoon can only pull that deadline earlier. The companion builds the hold lists, and some
 * holds also publish their state to PowerLocks.
 */
package video.pose.app.album.nearby

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.app.service.PowerLocks
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds a set of named locks while serving nearby transfers and releases them once a capped
 * deadline passes, or sooner when asked.
 */
class NearbyServeLocks(
    private val holds: List<Hold>,
    private val scope: CoroutineScope,
    private val capMs: Long = CAP_MS,
    private val report: (String) -> Unit = {},
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) {
    // Each hold is toggled by name, and set returns whether its lock ends up held, which is what
    // goes into held.
    interface Hold {
        val name: String

        fun set(held: Boolean): Boolean
    }

    // Time on the nowMs clock at which the pending expiry fires; zero means none is scheduled.
    private var deadline = 0L
    private var expiry: Job? = null
    private var limit = 0L

    // Stores the last result of each hold's set; any true value counts as holding.
    @Volatile
    var held: Map<String, Boolean> = holds.associate { it.name to false }
        private set

    private var ending = "cap"

    // Turning this off releases everything at once, and touch then does nothing; turning it back
    // on acquires nothing by itself.
    @Volatile
    var enabled = true
        set(value) {
            field = value
            if (!value) release("disabled")
        }

    private val without = ConcurrentHashMap.newKeySet<String>()

    // Switching a name off releases that hold at once, while switching it on only clears the mark,
    // so the lock returns on the next touch.
    @Synchronized
    fun use(name: String, on: Boolean) {
        if (!on) {
            without += name
            holds.firstOrNull { it.name == name }?.let { held += name to it.set(false) }
        } else without -= name
    }

    fun uses(name: String) = name !in without

    @Synchronized
    fun touch(why: String, extend: Boolean = true) {
        if (!enabled) return
        val was = held.values.any { it }
        held = holds.associate { it.name to it.set(it.name !in without) }
        if (!was) {
            report("event=locks held=true why=$why ${held.entries.joinToString(" ") { "${it.key}=${it.value}" }}")
        }
        val now = nowMs()
        // With capMs 120000, a first touch at 0 sets limit to 120000. A touch at 50000 with extend
        // raises it to 170000; without extend it stays at 120000.
        if (!was || extend) limit = now + capMs
        // While anything is held, the deadline never moves earlier. For example, if releaseSoon
        // set it to 55000, a non-extending touch at 52000 gives max(55000, min(172000, 120000)) =
        // 120000.
        end(maxOf(if (was) deadline else 0L, minOf(now + capMs, limit)), "cap")
    }

    // With deadline 120000, now 10000 and grace 5000, this sets the deadline to 15000 with why as
    // the reason; a later time changes nothing.
    @Synchronized
    fun releaseSoon(why: String, graceMs: Long = GRACE_MS) {
        if (!held.values.any { it }) return
        val at = nowMs() + graceMs
        if (at < deadline) end(at, why)
    }

    // Only synchronized methods call this. Cancelling the old job keeps a single expiry pending,
    // and that job releases with whichever reason is latest when it fires.
    private fun end(at: Long, why: String) {
        deadline = at
        ending = why
        expiry?.cancel()
        expiry = scope.launch {
            delay((at - nowMs()).coerceAtLeast(0L))
            release(ending)
        }
    }

    // Reports only when something was held, so repeated calls stay silent.
    @Synchronized
    fun release(why: String) {
        expiry?.cancel()
        expiry = null
        deadline = 0L
        val was = held.values.any { it }
        held = holds.associate { it.name to it.set(false) }
        if (was) report("event=locks held=false why=$why")
    }

    companion object {
        const val TAG = "posevideo:serve"
        const val MULTICAST = "multicast"
        const val CAP_MS = 120_000L
        const val GRACE_MS = 5_000L

        fun multicast(lock: WifiManager.MulticastLock?): Hold = object : Hold {
            override val name = MULTICAST
            // A null lock, or any thrown error, makes set report false.
            override fun set(held: Boolean): Boolean = runCatching {
                if (lock == null) return@runCatching false
                if (held && !lock.isHeld) lock.acquire()
                if (!held && lock.isHeld) lock.release()
                lock.isHeld
            }.getOrDefault(false)
        }

        fun rider(context: Context): List<Hold> {
            val multicast = runCatching {
                context.applicationContext.getSystemService(WifiManager::class.java)
                    ?.createMulticastLock("posevideo:serve-rider")
                    ?.apply { setReferenceCounted(false) }
            }.getOrNull()
            return listOf(multicast(multicast))
        }

        /**
         * Each lock is non-reference-counted, so a single release drops it however many times it
         * was acquired.
         */
        fun platform(context: Context): List<Hold> {
            val app = context.applicationContext
            val mode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                }
            val wifiLock = runCatching {
                app.getSystemService(WifiManager::class.java)
                    ?.createWifiLock(mode, TAG)
                    ?.apply { setReferenceCounted(false) }
            }.getOrNull()
            val multicastLock = runCatching {
                app.getSystemService(WifiManager::class.java)
                    ?.createMulticastLock(TAG)
                    ?.apply { setReferenceCounted(false) }
            }.getOrNull()
            val wakeLock = runCatching {
                app.getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                    ?.apply { setReferenceCounted(false) }
            }.getOrNull()
            // Runs after every wifi or wake set, but not after a multicast set.
            fun publish() {
                val wifi = wifiLock?.isHeld == true
                val wake = wakeLock?.isHeld == true
                PowerLocks.publish(
                    PowerLocks.state.value.copy(
                        serveWifiLockHeld = wifi,
                        serveWakeLockHeld = wake,
                        serveReason = if (wifi || wake) "a paired phone is downloading nearby" else "no rider here",
                    ),
                )
            }
            return listOf(
                object : Hold {
                    override val name = "wifi"
                    override fun set(held: Boolean): Boolean = runCatching {
                        val lock = wifiLock ?: return@runCatching false
                        if (held && !lock.isHeld) lock.acquire()
                        if (!held && lock.isHeld) lock.release()
                        lock.isHeld
                    }.getOrDefault(false).also { publish() }
                },
                multicast(multicastLock),
                object : Hold {
                    override val name = "wake"
                    override fun set(held: Boolean): Boolean = runCatching {
                        val lock = wakeLock ?: return@runCatching false
                        if (held && !lock.isHeld) lock.acquire()
                        if (!held && lock.isHeld) lock.release()
                        lock.isHeld
                    }.getOrDefault(false).also { publish() }
                },
            )
        }
    }
}
