package video.pose.app.nearby.ble

import android.bluetooth.BluetoothDevice

/** Log labels of the PHY values the platform reports in its PHY callbacks. */
object PhyLabels {
    fun bit(phy: Int): String = when (phy) {
        BluetoothDevice.PHY_LE_1M -> "1m"
        BluetoothDevice.PHY_LE_2M -> "2m"
        BluetoothDevice.PHY_LE_CODED -> "coded"
        else -> "phy$phy"
    }
}
