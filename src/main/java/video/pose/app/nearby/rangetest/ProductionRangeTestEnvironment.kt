/*
 * Supplies the range-test controller with device capabilities, a session log and a run object for
 * the beacon or probe role. capabilities reads the BLE radio's feature report and adds whether a
 * Wi-Fi network is dialed. openLog names the session after the short device id and a UTC minute
 * stamp, and gives only a beacon header a fresh hex run id. run passes that header field, decoded
 * from hex, to the beacon run, and gives both runs a live view of the lease's revoked flag.
 */
package video.pose.app.nearby.rangetest

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import video.pose.app.chat.ChatLan
import video.pose.app.nearby.ble.BleChatRadio
import video.pose.core.util.Ids
import video.pose.core.util.hexToBytes
import video.pose.core.util.toHex

/**
 * Range-test environment backed by the device's real BLE radio, its Wi-Fi state and its external
 * files directory.
 */
class ProductionRangeTestEnvironment(
    private val context: Context,
    deviceId: String,
) : RangeTestController.Environment {
    /**
     * Used as the session name prefix, the log's owner id and the id each run reports for this
     * device.
     */
    private val shortId = Ids.shortId(deviceId)

    override fun capabilities(): RangeTestController.Capabilities {
        // A new radio is built on each call and used only to read its capabilities.
        val radio = BleChatRadio(context)
        val caps = radio.capabilities()
        return RangeTestController.Capabilities(
            caps.apiLevel,
            caps.codedPhy,
            caps.extendedAdvertising,
            caps.phy2m,
            caps.l2cap,
            caps.maxAdvLength,
            ChatLan.dialedWifiNetworkOf(context) != null,
        )
    }

    override fun openLog(
        role: RangeLog.Role,
        capabilities: RangeTestController.Capabilities,
        blePhy: RangeBlePhy,
    ): RangeLog? {
        // Without an external files directory no log is opened and the caller gets null.
        val dir = context.getExternalFilesDir(null) ?: return null
        // UTC keeps stamps independent of the device time zone; a session opened at 14:05 UTC ends
        // in "-1405".
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        val head = RangeLog.SessionHeader(
            "$shortId-$stamp",
            // Only the beacon picks a fresh run id; the probe leaves it empty.
            if (role == RangeLog.Role.BEACON) toHex(RangeWire.newRunId()) else "",
            "",
            Build.MODEL ?: "",
            Build.VERSION.SDK_INT,
            "0.58.81",
            capabilities.codedPhy,
            capabilities.extendedAdvertising,
            capabilities.phy2m,
            capabilities.l2cap,
            capabilities.maxAdvLen,
            batteryPercent(context),
            if (role == RangeLog.Role.PROBE) blePhy.carrier else null,
        )
        // A log that cannot be opened yields null instead of an exception.
        return runCatching { RangeLog.open(RangeTestController.logRoot(dir), role, shortId, head) }.getOrNull()
    }

    override fun run(
        role: RangeLog.Role,
        log: RangeLog,
        lease: RangeTestGate.Lease,
        scope: CoroutineScope,
        conditions: RangeConditionState,
        blePhy: RangeBlePhy,
    ): RangeTestController.RangeRun {
        // The flag is read on each call, so a run notices a revocation that happens after it
        // starts.
        val revoked = { lease.revoked.value }
        // Only the probe run receives the condition state and the chosen PHY, and only the beacon
        // run receives the run id bytes.
        return when (role) {
            RangeLog.Role.BEACON -> BeaconRangeRun(
                context,
                scope,
                log,
                shortId,
                log.header.run.hexToBytes(),
                lease.pairedShortIds,
                revoked,
            )
            RangeLog.Role.PROBE -> ProbeRangeRun(
                context,
                scope,
                log,
                conditions,
                shortId,
                blePhy,
                lease.pairedShortIds,
                revoked,
            )
        }
    }
}
