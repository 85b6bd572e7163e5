package video.pose.app.pairing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.ui.t

/**
 * The one paced mediator for manual pairing.
 *
 * Server behavior lives in the production owner reached through [Port]; this
 * type owns transition admission and closes each CODE or SCANNER it opened.
 */
internal class ProductionPairingSurface(
    private val port: Port,
    /** Per-peer pairing progress from the owner. */
    val peers: StateFlow<Map<String, ProductionPairingOwner.PeerProgress>>,
    private val visible: (Any) -> Boolean,
    private val cameraIdle: () -> Boolean,
    private val runOpen: () -> Boolean = { false },
) {
    // WAITING follows a submitted scan and shows the owner's result message.
    enum class Phase { CLOSED, CODE, SCANNER, WAITING }

    /**
     * One display's claim on the single surface.
     *
     * Close requests carry this claim and, optionally, the generation they
     * observed, so they retire only this display's grant instead of whichever
     * grant most recently appeared.
     */
    class Display(internal val owner: ProductionPairingSurface, internal val activity: Any) {
        internal var disposed = false
    }

    /** One reserved grant of a display, numbered by its generation. */
    class Open internal constructor(
        internal val display: Display,
        internal val generation: Long,
        internal val phase: Phase,
    )

    data class View(
        val phase: Phase = Phase.CLOSED,
        val code: String? = null,
        val message: String? = null,
        /** Non-null tells the camera host to scan for that live generation. */
        val scannerGeneration: Long? = null,
        /** The display claim this exact View generation belongs to. */
        val displayGeneration: Long? = null,
    )

    /** The owner operations the mediator sequences. */
    interface Port {
        suspend fun openCode(): String
        suspend fun openScanner(): Long

        /** Submit a scan for the live scanner generation and return the owner's message. */
        suspend fun scan(generation: Long, wire: String): String

        suspend fun closeScanner(generation: Long)
        suspend fun closeCode()
        suspend fun opportunity(): String?

        // Owner return: UNSETTLED is returned as true, never swallowed here.
        suspend fun unsettled(): Boolean = false

        fun accountBound(): Boolean = false

        fun accountBehind(): Boolean = false

        suspend fun refreshAccount() {}

        suspend fun refreshOffers() {}

        suspend fun hasMemberships(): Boolean = false
    }

    // Guards desired, sequence and Display.disposed.
    private val admission = Any()
    private var sequence = 0L

    // The newest grant wanted by any live display.
    @Volatile
    private var desired: Open? = null

    /** The grant whose CODE or SCANNER is currently open. */
    @Volatile
    private var current: Open? = null
    // Serializes every open and close sent to the owner, so only one transition runs at a time.
    private val serial = Mutex()

    private val mutableView = MutableStateFlow(View())
    val view: StateFlow<View> = mutableView.asStateFlow()

    /** UNSETTLED from the owner, shown so it is never an indefinite invisible state. */
    private val mutablePending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = mutablePending.asStateFlow()

    // Wakes the reconcile loop; conflated so repeated pokes collapse into one.
    private val work = Channel<Unit>(Channel.CONFLATED)

    /**
     * Register one display as owner of the surface. Dispose is permanent;
     * opening again constructs a new display.
     */
    fun display(activity: Any): Display = Display(this, activity)

    /**
     * Reserve the only desired grant, backed by [display]. A newer reservation
     * replaces the previous one; there is no second slot for a displaced grant.
     * Returns null when the display is not visible or already disposed.
     */
    fun reserve(display: Display, phase: Phase): Open? {
        // Only CODE and SCANNER can be reserved. Any other phase, or a display from another
        // surface, throws IllegalArgumentException.
        require(display.owner == this && (phase == Phase.CODE || phase == Phase.SCANNER))
        // Visibility is checked before taking the lock. A hidden display gets null and leaves the
        // current desired grant in place.
        if (!visible(display.activity)) return null
        return synchronized(admission) {
            if (display.disposed) return@synchronized null
            // addExact throws on overflow instead of wrapping, so a generation number is never
            // reused.
            sequence = Math.addExact(sequence, 1L)
            Open(display, sequence, phase).also { desired = it }
        }
    }

    /** Whether [open] is still the desired grant of a live, visible display. */
    private fun allowed(open: Open): Boolean {
        val declared = synchronized(admission) {
            desired == open && !open.display.disposed
        }
        // visible is called outside the admission lock.
        return declared && visible(open.display.activity)
    }

    /**
     * Withdraw the desired grant of [display], only for [expectedGeneration] when
     * given, and return its live grant for a paced close. Sign-out uses [dispose]
     * to disarm its display permanently.
     */
    fun requestClose(display: Display, expectedGeneration: Long? = null): Open? = synchronized(admission) {
        require(display.owner == this)
        val declared = desired
        // With no expectedGeneration, any desired grant of this display is withdrawn.
        if (declared != null && declared.display == display && (expectedGeneration == null || declared.generation == expectedGeneration)) desired = null
        val live = current
        // && binds tighter than ||, so a differing generation rejects the close only when
        // expectedGeneration is given.
        if (live == null || live.display != display || expectedGeneration != null && live.generation != expectedGeneration) return null
        live
    }

    /** Permanently disarm this display and return its live grant, if any, for paced close. */
    fun dispose(display: Display): Open? = synchronized(admission) {
        require(display.owner == this)
        // disposed is set under the admission lock, so a reserve racing on another thread cannot
        // record a grant after it.
        display.disposed = true
        val declared = desired
        if (declared?.display == display) desired = null
        val live = current
        if (live?.display != display) return null
        live
    }

    /**
     * Clear the desired grant whose display is owned by [activity] and return
     * only the live grant this Activity owns for a paced close.
     */
    fun activityStopped(activity: Any): Open? = synchronized(admission) {
        // Activities are matched by identity. The display is not disposed, so it can reserve again
        // later.
        if (desired?.display?.activity === activity) desired = null
        current?.takeIf { it.display.activity === activity }
    }

    /** Whether [display] holds the live grant and that grant is still allowed. */
    fun owns(display: Display): Boolean =
        current?.let { it.display == display && allowed(it) } == true

    /** Open the pairing code for [open]; `current == open` rejects a duplicate. */
    suspend fun showCode(open: Open) = serial.withLock {
        if (open.phase != Phase.CODE || !allowed(open)) return@withLock
        if (current == open && mutableView.value.phase == Phase.CODE) return@withLock
        retireLocked()
        // retireLocked suspends, so admission is checked again before opening.
        if (!allowed(open)) return@withLock
        // current is set before the owner call suspends, so a requestClose or dispose arriving
        // during openCode finds this grant as the live one.
        current = open
        val c = port.openCode()
        // The grant may have been withdrawn while openCode was suspended, so admission is checked
        // again before the code is published.
        if (allowed(open)) {
            mutableView.value = View(Phase.CODE, code = c,
                message = t("Scan this code on the other phone.", "让另一台手机扫描此二维码。"),
                displayGeneration = open.generation)
            work.trySend(Unit)
        } else {
            // Disappearance landed while this owner reply was already in the call.
            // It may arrive, but it must not become a detached live code.
            port.closeCode()
            current = null
            mutableView.value = View()
        }
    }

    /**
     * Open the camera scanner for [open]. The view carries the live generation
     * the host's analyzer must target.
     */
    suspend fun showScanner(open: Open) = serial.withLock {
        if (open.phase != Phase.SCANNER || !allowed(open)) return@withLock
        // Camera is exclusive hardware. Leave an already open scanner untouched.
        if (!cameraIdle()) {
            mutableView.value = mutableView.value.copy(message = SCANNER_BUSY)
            return@withLock
        }
        if (current == open && mutableView.value.phase == Phase.SCANNER) return@withLock
        // Close any other live grant before presenting this scanner.
        retireLocked()
        if (!allowed(open)) return@withLock
        // The camera may have become busy while retireLocked was suspended.
        if (!cameraIdle()) return@withLock
        current = open
        val g = port.openScanner()
        // If the grant was withdrawn or the camera became busy during openScanner, the generation
        // just opened is closed here rather than left running.
        if (allowed(open) && cameraIdle()) {
            mutableView.value = View(Phase.SCANNER, scannerGeneration = g, displayGeneration = open.generation)
        } else {
            port.closeScanner(g)
            current = null
            mutableView.value = View(message = SCANNER_BUSY)
        }
    }

    /**
     * Submit one scan result for the still-live scanner generation. [generation]
     * is the value the host observed from the live `scannerGeneration`; a stale
     * or already-spent generation is ignored. The scan ends that scanner: it is
     * closed and the owner's message is shown while waiting.
     */
    suspend fun scan(display: Display, displayGeneration: Long, generation: Long, wire: String) = serial.withLock {
        val open = current ?: return@withLock
        val declared = mutableView.value
        if (open.display != display || open.generation != displayGeneration || !allowed(open)) return@withLock
        // Only a live scanner view accepts a scan.
        if (declared.phase != Phase.SCANNER) return@withLock
        val live = declared.scannerGeneration
        // Only the generation currently shown is accepted. A stale or repeated scan result from
        // the host is dropped without reaching the owner.
        if (live == null || live != generation || !cameraIdle()) return@withLock
        val result = port.scan(generation, wire)
        // The scanner is closed before the view changes, so there is never a WAITING view over an
        // open scanner.
        port.closeScanner(generation)
        if (allowed(open)) {
            // current stays set in WAITING, so reconcile keeps polling at SHOWN_MS until the grant
            // is closed.
            mutableView.value = View(Phase.WAITING, message = result, displayGeneration = open.generation)
        } else {
            // The scanner is already closed above, so only the grant and view are cleared.
            current = null
            mutableView.value = View()
        }
        // Wake the reconcile loop.
        work.trySend(Unit)
    }

    suspend fun close(open: Open) = serial.withLock {
        if (current != open) return@withLock
        retireLocked()
    }

    /**
     * Close exactly the still-live scanner or rendered code and clear the view.
     * Must be called while holding [serial].
     */
    private suspend fun retireLocked() {
        // What gets closed is decided by the view, not by current. A WAITING view has neither a
        // code nor a scanner generation, so nothing is closed for it.
        val old = mutableView.value
        when (old.phase) {
            Phase.CODE -> port.closeCode()
            else -> {}
        }
        old.scannerGeneration?.let { port.closeScanner(it) }
        current = null
        mutableView.value = View()
    }

    /**
     * Refresh the account and offers, then show the owner's opportunity message
     * on the grant that was live at the start. Failures other than cancellation
     * show a retry message instead.
     */
    suspend fun opportunity() {
        // The grant is captured before any suspension. A message is applied only if that same
        // grant is still current and allowed when it arrives.
        val open = current
        try {
            if (port.accountBound() || port.accountBehind()) {
                try {
                    port.refreshAccount()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed account refresh does not stop the steps below.
                }
            }
            try {
                port.refreshOffers()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed offers refresh does not stop the opportunity below.
            }
            val proof = port.opportunity()
            proof?.let {
                serial.withLock {
                    if (open != null && current == open && allowed(open))
                        mutableView.value = mutableView.value.copy(message = it)
                }
            }
        } catch (e: Exception) {
            // This throws if this coroutine itself was cancelled, so a real cancellation never
            // turns into a retry message.
            currentCoroutineContext().ensureActive()
            // A TimeoutCancellationException thrown from inside the owner calls is treated as an
            // ordinary failure and shows the retry message. Any other cancellation is rethrown.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            serial.withLock {
                if (open != null && current == open && allowed(open))
                    mutableView.value = mutableView.value.copy(message = t("Pairing connection unavailable. Try again.", "配对连接不可用，请重试。"))
            }
        }
    }

    /** Wake the reconcile loop now. */
    fun poke() { work.trySend(Unit) }

    private suspend fun hasMemberships(): Boolean =
        try {
            port.hasMemberships()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed membership check counts as none, which leaves the loop waiting for a poke.
            false
        }

    /**
     * The outer reconciliation loop. Each pass runs [opportunity] and publishes
     * whether owner proof is unsettled, then waits for a [poke] or a timeout:
     * briefly while a grant is shown, with doubling backoff while proof is owed,
     * at the account poll interval when bound or a member, and otherwise only for
     * a [poke].
     */
    suspend fun reconcile() {
        var wait = FIRST_MS
        while (true) {
            opportunity()
            val owed = try {
                port.unsettled()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed check counts as owed, so backoff polling continues instead of idling.
                true
            }
            mutablePending.value = owed
            // This includes WAITING, because current stays set after a scan.
            val shown = current != null
            if (shown) {
                wait = FIRST_MS
                withTimeoutOrNull(SHOWN_MS) { work.receive() }
                continue
            }
            if (owed) {
                val woke = withTimeoutOrNull(wait) { work.receive() }
                // A wait that times out doubles: 2000, 4000, 8000, 16000, 32000, then 60000 ms
                // from then on. A poke resets it to 2000.
                wait = if (woke != null) FIRST_MS else minOf(2 * wait, LONGEST_MS)
                continue
            }
            if (port.accountBound() || hasMemberships()) {
                withTimeoutOrNull(ACCOUNT_POLL_MS) { work.receive() }
            } else {
                // With nothing owed, no bound account and no memberships, only a poke starts the
                // next pass.
                work.receive()
            }
            wait = FIRST_MS
        }
    }

    companion object {
        const val ACCOUNT_POLL_MS = 60000L
        const val FIRST_MS = 2000L
        const val LONGEST_MS = 60000L
        const val OFFERS_RETRY_MS = 10000L
        const val SHOWN_MS = 2000L

        /** Build a surface over [owner]'s production port and progress. */
        fun from(
            owner: ProductionPairingOwner,
            visible: (Any) -> Boolean,
            cameraIdle: () -> Boolean,
            runOpen: () -> Boolean = { false },
            accountRefresh: suspend () -> Unit = {},
            inAccount: () -> Boolean = { false },
            memberships: suspend () -> Boolean = { false },
            nowMs: () -> Long = { System.currentTimeMillis() },
        ): ProductionPairingSurface =
            ProductionPairingSurface(ProductionPairingSurfacePort(owner, accountRefresh, nowMs, inAccount, memberships), owner.progress, visible, cameraIdle, runOpen)

        val SCANNER_BUSY: String get() = t("Scanner unavailable while the camera is in use.", "相机使用中，无法使用扫描。")
    }
}
