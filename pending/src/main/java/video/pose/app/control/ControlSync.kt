package video.pose.app.control

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.RunKey
import video.pose.core.replication.StateObjectKey

/**
 * The default jitter scales a delay by 0.8 to 1.2, so a 1000 ms wait becomes 800 to 1200 ms.
 */
class ControlSync(
    private val rows: Rows,
    private val objects: Objects,
    private val foreground: () -> Foreground,
    private val nowMs: () -> Long,
    private val jitter: () -> Double = { Random.nextDouble(0.8, 1.2) },
    private val log: (String) -> Unit = {},
) {
    // With the defaults the gate does not hold back anything, because every time is at or after
    // Long.MIN_VALUE and there is no backoff yet.
    private class Gate(var backoffMs: Long = 0L, var notBefore: Long = Long.MIN_VALUE)

    @Volatile
    private var backendSafetyPending = false
    @Volatile
    private var backendTransient = false
    @Volatile
    private var closesHeld = false
    private var pullAfter = 0L
    private var pullOwedBefore = false
    private var pullRefused = 0
    private var pullTerminalsAtBound = false
    private var rtmUnanswered = 0

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

    // Far in the past, so the first kick is never treated as recent.
    @Volatile
    private var lastKickAtMs: Long = Long.MIN_VALUE / 2

    private val running = AtomicBoolean(false)

    /** Bounded memory of inbound (kind, identity) facts already seen. */
    private val inboundSeen = LinkedHashSet<Pair<InboundKind, String>>()

    private val lanes: Map<Lane, Runner> = mapOf(
        Lane.LOCAL to Runner(Lane.LOCAL, 500L, 4000L, false, ::localQuantum),
        Lane.BACKEND to Runner(Lane.BACKEND, 1000L, 30000L, true, ::backendQuantum),
        Lane.RTM to Runner(Lane.RTM, 1000L, 30000L, false, ::rtmQuantum),
        Lane.PULL to Runner(Lane.PULL, 1000L, 30000L, true) { pullQuantum(cameraIngress = true) },
    )

    // Halved rather than Long.MIN_VALUE, so nowMs() minus this value cannot overflow and the first
    // check sees a very old change.
    @Volatile
    private var pullChangedAtMs: Long = Long.MIN_VALUE / 2
    private var pullOwedStepMs: Long = 2000L

    private val asideRows = HashMap<Pair<IntervalCommandKey, String>, Aside>()
    private val asideObjects = HashMap<StateObjectKey, Aside>()
    private var backendWalk = BackendWalk()
    private val rtmGates = HashMap<String, Gate>()
    private var rtmBefore: Long = Long.MAX_VALUE
    private val rtmOpen = HashSet<String>()
    private val rtmOwed = HashSet<String>()
    private val rtmPublished = HashSet<Pair<IntervalCommandKey, String>>()
    private val rtmFirstOffered = HashMap<Pair<IntervalCommandKey, String>, Long>()
    private val rtmSeen = HashSet<Pair<IntervalCommandKey, String>>()
    private val rtmEnding = HashSet<Pair<String, RunKey>>()

    /** A duplicate inbound fact (same kind + identity) does not wake any lane. */
    fun kick(cause: KickCause) {
        if (cause is KickCause.Inbound && cause.identity != null) {
            // The membership check and the insert share one lock, so two threads kicking with the
            // same identity at once wake lanes only for the first.
            val fresh = synchronized(inboundSeen) {
                val id = cause.kind to cause.identity
                if (inboundSeen.contains(id)) {
                    false
                } else {
                    // Eviction is by insertion order, not by use: at 1024 entries the oldest fact
                    // is dropped, and a repeat of that fact then counts as fresh again.
                    if (inboundSeen.size >= INBOUND_MEMORY) inboundSeen.remove(inboundSeen.first())
                    inboundSeen.add(id)
                }
            }
            if (!fresh) return
        }
        // This is recorded only after the duplicate check, so a dropped duplicate never counts as
        // a recent kick.
        lastKickAtMs = nowMs()
        when (cause) {
            KickCause.RowCommitted -> {
                kickWake(Lane.LOCAL); kickWake(Lane.BACKEND)
            }
            KickCause.BackendAccepted -> {
                lanes.getValue(Lane.RTM).kick(false, true)
                // The backend lane is woken here only while closes are held.
                if (closesHeld) kickWake(Lane.BACKEND)
            }
            is KickCause.LinkUp -> when (cause.link) {
                SyncLink.LOCAL -> kickWake(Lane.LOCAL, early = true)
                SyncLink.RTM -> { kickWake(Lane.RTM, early = true); kickWake(Lane.PULL) }
                SyncLink.CAMERA -> { kickWake(Lane.LOCAL, early = true); kickWake(Lane.PULL, early = true) }
            }
            is KickCause.Inbound -> kickWake(Lane.PULL)
            KickCause.NetworkUp -> {
                kickWake(Lane.BACKEND, early = true); kickWake(Lane.RTM, early = true)
                kickWake(Lane.PULL, early = true)
            }
            // Every lane is woken early, whatever its current state.
            KickCause.UserAction -> Lane.entries.forEach { kickWake(it, early = true) }
        }
    }

    private fun kickWake(lane: Lane, early: Boolean = false) {
        lanes.getValue(lane).kick(early)
    }

    fun start(
        scope: CoroutineScope,
        active: StateFlow<Boolean>,
        leftWithDebt: suspend () -> Unit = {},
        conditions: () -> Conditions,
    ): Job = scope.launch {
        startBody(active, leftWithDebt, conditions)
    }

    companion object {
        const val BACKEND_SAFETY_MS = 5000L
        const val HEADLESS_MS = 15000L
        const val IDLE_MS = 30000L
        private const val INBOUND_MEMORY = 1024
        private const val LATER_IN_A_ROW = 3
        const val OUTSTANDING_MS = 2000L
        const val OUTSTANDING_SPAN_MS = 120000L
        const val QUANTUM_MS = 10000L
        const val QUANTUM_ROWS = 128
        const val RECORDING_MS = 15000L
        const val RECORDING_OFFLINE_MS = 3000L
        const val REFUSED_MAX_MS = 3600000L
        const val RTM_OFFER_SPAN_MS = 120000L
        const val STOP_SPAN_MS = 600000L

        private val UNREACHABLE: Set<String> = setOf("command_submit", "state_put")

        /** Access-ordered cache, evicting the least recently used past 4096 entries. */
        private val decoded = object : LinkedHashMap<String, IntervalCommand>(256, 0.75f, true) {
            // Reads count as use because the map is access-ordered. This map lives in the
            // companion, so every ControlSync instance shares it.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, IntervalCommand>?): Boolean =
                size > 4096
        }

        /** Access-ordered cache, evicting the least recently used past 2048 entries. */
        private val answered =
            object : LinkedHashMap<Pair<StateObjectKey, Long>, Optional<IntervalCommand>>(64, 0.75f, true) {
                // Shared by every instance, like the decoded cache above.
                override fun removeEldestEntry(
                    eldest: MutableMap.MutableEntry<Pair<StateObjectKey, Long>, Optional<IntervalCommand>>?,
                ): Boolean = size > 2048
            }
    }
}
