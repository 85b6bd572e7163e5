package video.pose.app.nearby.ble

import android.bluetooth.BluetoothDevice

/**
 * What a sighting decision looks at.
 */
data class BleChatSighting(
    val device: BluetoothDevice,
    val address: String,
    val rssi: Int,
    val primaryPhy: Int,
    val role: Int,
    val shortId: String,
    val psm: Int,
    val connectable: Boolean,
) {
    // 3 is the LE Coded PHY.
    val onCodedPhy get() = primaryPhy == 3
}
