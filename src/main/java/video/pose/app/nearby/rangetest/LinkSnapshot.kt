/*
 * Holds one link's state with optional RSSI readings from advertising, connection and peer, plus
 * requested and reported PHY.
 */
package video.pose.app.nearby.rangetest

import video.pose.app.nearby.ble.ReportedPhy

data class LinkSnapshot(
    val state: String,
    val rssiAdv: Int? = null,
    val rssiConn: Int? = null,
    val rssiPeer: Int? = null,
    val phyRequested: String? = null,
    val phyReported: ReportedPhy? = null,
)
