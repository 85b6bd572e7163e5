package video.pose.app.nearby.rangetest

import android.bluetooth.BluetoothGatt
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import video.pose.app.nearby.ble.L2capDialer
import video.pose.app.nearby.ble.PhyControl
import video.pose.app.nearby.ble.PhyRequest
import video.pose.app.nearby.ble.ReportedPhy

/**
 * BLE range link: picks the strongest fresh sighting, opens a [PhyControl] GATT connection to set
 * the requested PHY, dials the peer's L2CAP channel and wraps the resulting stream in a
 * [StreamRangeLink] that serves the [RangeLink] calls.
 *
 * @property pin the observer's pin; its adopted short id narrows the sighting chosen at open and
 *   keys the RSSI read per snapshot.
 * @property requireCoded whether only coded sightings are accepted.
 */
class BleProbeLink(
    private val context: Context,
    private val scope: CoroutineScope,
    override val carrier: String,
    private val dialer: L2capDialer,
    private val sightings: RangeSightings,
    private val pin: RangePeerPin,
    private val request: PhyRequest,
    private val requireCoded: Boolean,
    private val log: RangeLog,
    /** Short ids never considered when picking a sighting. */
    private val paired: Set<String> = emptySet(),
) : RangeLink {

    @Volatile private var delegate: StreamRangeLink? = null
    @Volatile private var phy: PhyControl? = null
    @Volatile private var rssiConn: Int? = null
    @Volatile private var reported: ReportedPhy? = null

    /** Status of the last GATT disconnect; cleared when the link (re)opens so a prior session's
     *  cause never labels the next. */
    @Volatile private var lastDisconnect: Int? = null
    override val lastDisconnectStatus: Int? get() = lastDisconnect

    // Teardown problems of the dialer, the GATT connection and the stream; the first unresolved
    // one is reported as the cleanup failure.
    private val ledger = RangeLedger()
    init { ledger.register("dialer") { dialer.cleanupUnconfirmed } }
    override val cleanupFailure: String? get() = ledger.unresolved().firstOrNull()

    /** Set first in [retire]; checked after each step of [open] so a retired link keeps nothing
     *  it created. */
    @Volatile private var retired: Boolean = false

    override suspend fun retire() {
        // Set before closing, so an open() still in flight sees the flag at its next check and
        // releases what it made.
        retired = true
        close()
    }

    /**
     * [timeoutMs] bounds both the GATT connect and the L2CAP dial as well as the Hello exchange.
     * Returns `null` on success, otherwise the failure reason ("retired" when retired meanwhile).
     */
    override suspend fun open(
        hello: RangeWire.Hello,
        verify: (RangeWire.Hello) -> String?,
        timeoutMs: Long,
    ): String? {
        // A reopen first drops the previous session's stream and GATT handle, so only one of each
        // is ever held.
        close()
        if (retired) return "retired"
        lastDisconnect = null
        // Only a connectable sighting with a PSM can be dialed.
        val sighting = sightings.strongest(1, pin.adopted?.shortId, requireCoded, paired)
            ?.takeIf { it.psm != 0 && it.connectable }
            ?: return if (sightings.onlyExcluded(1, requireCoded, paired)) PAIRED_PEER
            else if (requireCoded) "no fresh coded sighting"
            else "no fresh 1M sighting"
        log.dial(carrier, sighting.address)
        // PHY preference is set over a GATT connection before the dial.
        val phyCallbacks = object : PhyControl.Callbacks {
            override fun onConnected() {}
            override fun onDisconnected(status: Int) { lastDisconnect = status }
            override fun onPhyUpdate(txPhy: Int, rxPhy: Int, status: Int) {
                // Only successful PHY updates replace the reported value; failed ones are just
                // logged.
                if (status == BluetoothGatt.GATT_SUCCESS) reported = ReportedPhy.of(txPhy, rxPhy)
                log.phyUpdate(txPhy, rxPhy, status)
            }
            override fun onRssi(rssi: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) rssiConn = rssi
            }
        }
        val phyCtrl = PhyControl(context, phyCallbacks)
        // Assigned before the retire check, so [close] can dispose the handle.
        ledger.register("gatt") { phyCtrl.disposalProblem }
        phy = phyCtrl
        if (retired) {
            close()
            return "retired"
        }
        val ready = phyCtrl.open(sighting.device, timeoutMs)
        if (ready) {
            if (retired) {
                close()
                return "retired"
            }
            phyCtrl.prefer(request)
            phyCtrl.readPhy()
            phyCtrl.readRssi()            // initial read; later reads happen per snapshot
        } else {
            // Without a GATT connection the dial still goes ahead, only the PHY is not set.
            log.linkFailure(carrier, "phy ${phyCtrl.lastError ?: "unavailable"}")
            phyCtrl.close()
            // Cleared so snapshots skip the RSSI read and close() does not close this handle
            // again.
            phy = null
        }
        val stream = dialer.dial(sighting.address, sighting.psm, timeoutMs)
            ?: run {
                // Also disposes the GATT handle opened above.
                close()
                return dialer.lastError ?: "dial failed"
            }
        val link = StreamRangeLink(carrier, stream, scope, {
            // The snapshot carries whatever the last successful RSSI callback stored.
            phy?.readRssi()
            // Advertising RSSI of the adopted peer, or of the dialed sighting when none is adopted.
            LinkSnapshot(
                "up", sightings.rssi(1, pin.adopted?.shortId ?: sighting.shortId, requireCoded), rssiConn,
                phyRequested = request.label, phyReported = reported,
            )
        })
        ledger.register("stream") { link.cleanupFailure }
        delegate = link
        // Retired while the dial was in flight: the fresh stream is never used.
        if (retired) { close(); return "retired" }
        val failure = link.open(hello, verify, timeoutMs)
        // Retired while the Hello ran: release whatever it opened rather than hand back a live link.
        if (failure != null || retired) close()
        // A Hello failure is reported ahead of "retired" when both apply.
        return if (failure != null) failure else if (retired) "retired" else null
    }

    /**
     * Without an open stream, send reports false and receive gives null.
     */
    override suspend fun send(frame: ByteArray): Boolean = delegate?.send(frame) ?: false
    override suspend fun receive(timeoutMs: Long): ByteArray? = delegate?.receive(timeoutMs)

    override fun drain(): Int = delegate?.drain() ?: 0

    override suspend fun close() {
        // The stream goes first, then the GATT handle. A second call finds both null and does
        // nothing more.
        delegate?.close()
        delegate = null
        phy?.close(); phy = null
        // Cleared so a later session never shows this one's RSSI or PHY.
        rssiConn = null; reported = null
    }

    /**
     * "down" whenever no stream is held, including between a failed open and the next attempt.
     */
    override fun snapshot(): LinkSnapshot = delegate?.snapshot() ?: LinkSnapshot("down")

    companion object {
        /** Reason given when only excluded (paired) peers were sighted. */
        const val PAIRED_PEER = "paired peer"
    }
}
