/*
 * Runs chat over Bluetooth LE. It accepts incoming L2CAP streams, advertises the listener's PSM
 * with this device's short id, and scans for peers in duty cycles. start() opens the listener,
 * wires the radio callbacks and launches scanLoop. Sightings go into the book tagged with a
 * generation number; discoverAll reads that book, and openStream checks the generation before
 * dialing. The synchronized start and the stopping flag keep a start from overlapping a teardown
 * that is still running.
 */
package video.pose.app.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import video.pose.app.nearby.ble.BleAdvertPriority
import video.pose.app.nearby.ble.BleChatRadio
import video.pose.app.nearby.ble.BleChatSighting
import video.pose.app.nearby.ble.ChatScanBackoff
import video.pose.app.nearby.ble.L2cap
import video.pose.app.nearby.ble.L2capDialer
import video.pose.app.nearby.ble.L2capListener
import video.pose.core.transfer.ByteStream
import video.pose.core.util.Ids

/**
 * Chat's BLE carrier: advertise an L2CAP PSM and discover nearby chat peers.
 *
 * Scanning only runs while [wanted] holds; advertising goes through [advert],
 * which holds the shared [priority] slot.
 */
class ChatBle(
    private val context: Context,
    private val scope: CoroutineScope,
    selfId: String,
    private val onStream: (ByteStream) -> Unit,
    private val wanted: () -> Boolean,
    private val report: (String) -> Unit = {},
    /** Clock used for sighting freshness and scan backoff. */
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val priority: BleAdvertPriority = BleAdvertPriority.shared,
) : ChatBleCarrier {
    private val shortId = Ids.shortId(selfId)
    private val radio = BleChatRadio(context, UUID.fromString("7a1e5f10-9a2b-4c3d-8e0f-706f73655641"), 1, false, 1)
    private val dialer = L2capDialer(context)
    private val advert = ChatAdvertSlot(
        priority,
        { psm -> radio.startAdvertising(1, shortId, psm) },
        radio::stopAdvertising,
        report
    )
    private val backoff = ChatScanBackoff()
    private val book = BleSightingBook(nowMs)
    // Incoming streams are passed on only while wanted() holds; otherwise they are aborted, so a
    // late connection is dropped and not leaked.
    private val listener = L2capListener(context, {
        if (wanted()) {
            onStream(it)
        } else {
            it.abort()
        }
    }, { report("event=chat ble listener error=" + it) })

    // Incremented on every successful start. Endpoints carry the value from when they were seen,
    // so openStream can reject endpoints from an earlier run.
    @Volatile
    private var generation = 0L

    @Volatile
    private var job: Job? = null

    // True only while stop() tears down, so a concurrent start() returns instead of relaunching
    // mid-teardown.
    @Volatile
    private var stopping = false

    /** Time of the last chat-peer sighting; feeds the scan backoff. */
    @Volatile
    private var lastSightingMs: Long = nowMs()

    /** Last reported off reason, so a repeated reason is reported only once. */
    @Volatile
    private var lastOff: String? = null

    private fun permitted() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
        ).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    } else context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // Reports each distinct reason once. For example, a permission failure on every poke logs only
    // the first time.
    private fun off(reason: String) {
        if (reason != lastOff) report("event=chat ble off reason=$reason")
        lastOff = reason
    }

    @Synchronized
    override fun start() {
        if (stopping) return
        if (job?.isActive == true) return
        // The checks run from cheapest to most involved, and the listener starts last because
        // advertising needs its PSM.
        if (!L2cap.available()) return off("api")
        if (!permitted()) return off("permission")
        if (!listener.start(scope)) return off("listener:${listener.lastError}")
        // Clears the reason so that a later failure is reported again, even one with the same
        // reason.
        lastOff = null
        generation += 1
        // The callback captures this local copy, so sightings are tagged with this run's
        // generation even after a later start.
        val generation = generation
        // Restarts the backoff's idle clock, so a fresh start is not treated as a long period
        // without peers.
        lastSightingMs = nowMs()
        radio.onSighting = { s ->
            if (chatPeer(s, shortId)) {
                lastSightingMs = nowMs()
                book.seen(s, generation)
            }
        }
        radio.onError = { report("event=chat ble radio error=$it") }
        radio.onAdvertiseResult = advert::onResult
        advert.open(listener.psm)
        this.job = scope.launch { scanLoop() }
        report("event=chat ble started")
    }

    // The job is taken and cleared under the lock, but teardown runs outside it because
    // cancelAndJoin suspends.
    override suspend fun stop() {
        val running: Job?
        synchronized(this) {
            stopping = true
            running = job
            job = null
        }
        try {
            // The loop is cancelled first so its finally stops scanning before the callbacks are
            // removed.
            running?.cancelAndJoin()
            radio.onSighting = null
            radio.onAdvertiseResult = null
            advert.close()
            radio.stopAll()
            listener.stop()
            book.clear()
        } finally {
            // Resets the flag even if teardown throws, so start() is not blocked for good.
            stopping = false
        }
    }

    // Each cycle scans for SCAN_ON_MS and then waits the remainder. When scanning is skipped, only
    // the 16 s wait runs, so the cycle is 16 s instead of 20 s.
    private suspend fun scanLoop() {
        try {
            while (scope.isActive) {
                // Runs every cycle whether or not a scan happens.
                advert.tick()
                if (wanted() && backoff.shouldScan(nowMs(), lastSightingMs)) {
                    radio.startScan()
                    delay(SCAN_ON_MS)
                    radio.stopScan()
                }
                delay(SCAN_PERIOD_MS - SCAN_ON_MS)
            }
        } finally {
            // Cancellation can arrive during the scan delay, so the scan is stopped here as well.
            radio.stopScan()
        }
    }

    override fun discoverAll(): List<ChatEndpoint.Ble> = book.fresh(generation)
    @Throws(IOException::class)
    override suspend fun openStream(endpoint: ChatEndpoint.Ble): ByteStream {
        // A dead job or a generation mismatch means the sighting came from an earlier run, so it
        // is not dialed.
        if (job?.isActive != true || endpoint.generation != generation) throw IOException("stale BLE sighting")
        return dialer.dial(endpoint.address, endpoint.psm) ?: throw IOException("BLE dial failed: " + dialer.lastError)
    }
    // While running, a poke counts as recent activity for the backoff. When stopped, it restarts
    // the carrier if chat is wanted.
    override fun poke() {
        if (job?.isActive == true) lastSightingMs = nowMs()
        else if (wanted()) start()
    }

    companion object {
        fun chatPeer(s: BleChatSighting, selfShortId: String) = dialable(s.shortId, s.role, s.psm, s.connectable, selfShortId)
        /** A peer is dialable when it is not us, advertises role 1, a valid PSM and is connectable. */
        fun dialable(
            shortId: String,
            role: Int,
            psm: Int,
            connectable: Boolean,
            selfShortId: String,
        ) = shortId != selfShortId && role == 1 && L2cap.validPsm(psm) && connectable
        /** Scanning runs for [SCAN_ON_MS] out of every [SCAN_PERIOD_MS]. */
        const val SCAN_PERIOD_MS = 20_000L
        const val SCAN_ON_MS = 4_000L
    }
}
