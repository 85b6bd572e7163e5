package video.pose.app.chat

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import video.pose.app.nearby.ble.BleAdvertPriority

// Chat's BLE advertise slot: advertises while the priority allows it and hands
// the radio back as soon as a chat yield is requested.
class ChatAdvertSlot(
    private val priority: BleAdvertPriority,
    private val start: (Int) -> Boolean,
    private val stop: () -> Unit,
    private val report: (String) -> Unit = {},
    private val yieldWaitMs: Long = YIELD_WAIT_MS,
) {
    @Volatile private var psm: Int? = null
    @Volatile var onAir = false
        private set
    private val lock = ReentrantLock()
    private val yields = AtomicLong()
    // Held as one instance so close() can tell by identity (===) whether the priority's hook is
    // still this slot's; a new lambda per open() would never match.
    private val yieldRef: () -> Unit = { yieldNow() }

    // Registers this slot's yield hook and starts advertising if allowed.
    fun open(psm: Int?) {
        this.psm = psm
        priority.chatYield = yieldRef
        tick()
    }

    // Call on a short cadence while admitted: starts when allowed, retracts
    // when not. The allow-check is asked again on every tick.
    fun tick() {
        lock.withLock {
            // A null psm (never opened, or closed) makes a tick do nothing.
            val p = psm ?: return
            val may = priority.chatMayAdvertise()
            if (onAir && !may) release("priority")
            else if (!onAir && may) {
                // Captured before the platform call. A yield that times out waiting for this lock
                // has still bumped the counter, so the check after start() retracts the advertise.
                val epoch = yields.get()
                onAir = true
                // A start() that throws counts as a refusal. stop() is still called in case the
                // start half-succeeded.
                if (!runCatching { start(p) }.getOrDefault(false)) {
                    onAir = false
                    runCatching { stop() }
                    report("event=chat ble advertise unavailable")
                } else if (yields.get() != epoch || psm == null) {
                    // A yield (or close) was requested while this start was
                    // inside the platform call: the yielder saw onAir=false and
                    // did nothing, so retract the just-started advertise here.
                    release("yield-race")
                }
            }
        }
    }

    // The OS answered this slot's own advertise. Success is recorded with the
    // priority; a refusal retracts the slot, and a too-many-advertisers refusal
    // is reported to the priority first.
    fun onResult(ok: Boolean, errorCode: Int) {
        // Success only informs the priority and needs no lock; onAir was already set by tick().
        if (ok) priority.chatStarted()
        else {
            if (errorCode == 2) priority.chatTooMany() // ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
            lock.withLock { if (onAir) release("refused code=$errorCode") }
        }
    }

    // Gives the radio back. The wait for the lock is bounded by yieldWaitMs;
    // if it runs out, the timeout is reported and nothing is stopped.
    fun yieldNow() {
        // Bumped before waiting, so a tick blocked in start() sees the yield even if this wait
        // times out.
        yields.incrementAndGet()
        val got = try {
            lock.tryLock(yieldWaitMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored for the caller, and the interrupt is handled like a
            // timeout.
            Thread.currentThread().interrupt()
            false
        }
        if (!got) {
            report("event=chat ble yield wait timed out")
            return
        }
        try {
            if (onAir) release("yield")
        } finally {
            lock.unlock()
        }
    }

    // Clears the yield hook only if it is still this slot's.
    fun close() {
        if (priority.chatYield === yieldRef) priority.chatYield = null
        // Bumped before waiting for the lock so an in-flight tick sees it and
        // retracts the advertise it may just have started.
        yields.incrementAndGet()
        lock.withLock { psm = null; if (onAir) release("stop") }
    }

    // Callers hold the lock. A throwing stop() is swallowed so onAir is still cleared and the
    // release reported.
    private fun release(reason: String) {
        onAir = false
        runCatching { stop() }
        report("event=chat ble advertise off reason=$reason")
    }

    companion object {
        // How long a yield waits for the lock before reporting a timeout.
        const val YIELD_WAIT_MS = 500L
    }
}
