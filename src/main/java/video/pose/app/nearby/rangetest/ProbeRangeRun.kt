/*
 * Runs one probe range test over a BLE link and a Wi-Fi link, and feeds per-carrier tiles to the
 * controller. start wires radio sightings into shared RangeSightings, registers each link and the
 * radio with a RangeLedger, starts scanning and the probe beacon, then launches a RangeProbe
 * coroutine and a battery loop. stop must follow start: it ends those jobs and stops the Wi-Fi
 * watch and the radio, each within a timeout. It then reports any cleanup that the ledger still
 * lists as unresolved.
 */
package video.pose.app.nearby.rangetest

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.nearby.ble.BleChatRadio
import video.pose.app.nearby.ble.L2capDialer
import video.pose.app.nearby.ble.PhyRequest

class ProbeRangeRun(
    private val context: Context,
    private val scope: CoroutineScope,
    private val log: RangeLog,
    private val conditions: RangeConditionState,
    private val shortId: String,
    private val blePhy: RangeBlePhy,
    private val paired: Set<String>,
    private val abort: () -> String?,
) : RangeTestController.RangeRun {
    private val radio = BleChatRadio(context)
    private val capabilities = radio.capabilities()
    private val dialer = L2capDialer(context)
    private val sightings = RangeSightings(SystemRangeClock::elapsedMs)
    /**
     * When the pin settles, the callback logs both the gate and the peer identity.
     */
    private val pin = RangePeerPin(paired) { gate, identity ->
        log.run(gate)
        log.peer(identity)
    }
    private val watch = WifiNetworkWatch(context)
    private val scanLines = ScanThrottle()

    /**
     * The BLE link exists only with L2CAP and, for CODED, coded PHY support; CODED requests
     * CODED_S8, any other choice requests ONE_M.
     */
    private val ble: RangeLink? = if (capabilities.l2cap && (blePhy != RangeBlePhy.CODED || capabilities.codedPhy)) {
        if (blePhy == RangeBlePhy.CODED) {
            BleProbeLink(context, scope, blePhy.carrier, dialer, sightings, pin,
                PhyRequest.CODED_S8, true, log, paired)
        } else {
            BleProbeLink(context, scope, blePhy.carrier, dialer, sightings, pin,
                PhyRequest.ONE_M, false, log, paired)
        }
    } else {
        null
    }
    /**
     * The Wi-Fi link is always present, so links holds one or two entries.
     */
    private val links: List<RangeLink> = listOfNotNull(
        ble,
        WifiProbeLink(context, scope, log),
    )

    private val ledger = RangeLedger()
    /**
     * The ledger reports this for the radio until a confirmed stop sets it to null.
     */
    @Volatile private var radioState: String? = "on air"

    /**
     * Tiles start in the connecting state, one per carrier, and each probe tick merges into them.
     */
    private val _tiles = MutableStateFlow(connectingTiles(links.map { it.carrier }))
    override val tiles: StateFlow<List<RangeTile>> = _tiles
    private var jobs: List<Job> = emptyList()

    override fun start() {
        if (ble == null) {
            // A missing L2CAP is named first; otherwise the coded PHY was the blocker.
            val reason = if (!capabilities.l2cap) "L2CAP needs Android 10+" else "coded PHY unsupported"
            log.linkFailure(blePhy.carrier, reason)
        }
        // The hello is built and then decoded, so the probe gets the parsed form; the !! throws if
        // decoding returns null.
        val hello = RangeWire.decodeHello(
            RangeWire.hello(
                1,
                RangeWire.capsOf(
                    capabilities.codedPhy,
                    capabilities.extendedAdvertising,
                    capabilities.phy2m,
                    capabilities.l2cap,
                ),
                true,
                RangeWire.NO_RUN_ID,
                shortId,
            ),
        )!!

        radio.onSighting = onSighting@ { s ->
            if (s.role != 1 || s.psm == 0) return@onSighting
            sightings.record(s)
            if (scanLines.admit(System.currentTimeMillis())) log.scan("ble", s.primaryPhy, s.rssi)
        }
        radio.onError = { log.radioError(it) }
        // Ledger entries are lambdas, so each state is read when unresolved() runs, not now.
        links.forEach { link -> ledger.register(link.carrier) { link.cleanupFailure } }
        ledger.register("radio") { radioState ?: radio.cleanupUnconfirmed }

        // A failed scan or beacon is logged, and the run still continues.
        if (!radio.startScan()) log.radioError(radio.scanError ?: "scan unavailable")
        if (!radio.startProbeBeacon(shortId)) {
            log.radioError(radio.unavailableReason ?: "probe beacon unavailable")
        }

        watch.logInto(context, log)

        val probe = RangeProbe(
            log = log,
            links = links,
            conditions = conditions,
            hello = hello,
            pin = pin,
            abort = abort,
            onTick = { tick -> _tiles.merge(tick) },
        )
        jobs = listOf(
            scope.launch { probe.run() },
            scope.batteryLoop(context, log),
        )
    }

    /**
     * NonCancellable lets cleanup finish even if the caller is cancelled.
     */
    override suspend fun stop(): Boolean = withContext(NonCancellable) {
        val carriers = stopWorkers(links, jobs, STOP_TIMEOUT_MS)
        jobs = emptyList()

        val wifiState = RangeCleanup.bounded(STOP_TIMEOUT_MS) {
            watch.stop()
            true
        }
        val radioStopped = RangeCleanup.bounded(STOP_TIMEOUT_MS) {
            val stopped = radio.stopAll()
            // A null state clears the radio's ledger entry; an unconfirmed stop keeps it listed.
            radioState = if (stopped) null else "stop unconfirmed"
            stopped
        }
        val unresolved = ledger.unresolved()
        if (unresolved.isNotEmpty()) log.cleanup(unresolved)
        // The result is true only if workers, Wi-Fi, radio and ledger all succeed.
        carriers && wifiState && radioStopped && unresolved.isEmpty()
    }

    companion object {
        /**
         * Each of the three stop steps gets its own bound.
         */
        private const val STOP_TIMEOUT_MS = 3_000L
    }
}
