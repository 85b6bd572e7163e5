package video.pose.app.nearby.rangetest

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Band and centre frequency of the current Wi‑Fi connection; both null when unknown.
 */
data class WifiFacts(val band: String?, val frequencyMhz: Int?) {
    companion object {
        fun probe(context: Context): WifiFacts {
            val f =
                runCatching {
                    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    // A missing service, failed cast, absent connection or thrown exception all
                    // collapse to 0.
                    wm?.connectionInfo?.frequency ?: 0
                }.getOrDefault(0)
            // Zero means no reading, so both fields become null; an unmatched positive frequency
            // keeps band "unknown".
            return WifiFacts(RangeWifi.bandOf(f).takeIf { f > 0 }, f.takeIf { f > 0 })
        }
    }
}
