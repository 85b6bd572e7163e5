package video.pose.app.nearby.ble

import android.bluetooth.BluetoothDevice

/** The PHY a range probe asks the connection for ([PhyControl.prefer]); [label] goes into the log. */
enum class PhyRequest(val label: String, internal val mask: Int, internal val options: Int) {
    ONE_M("1m", BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED),
    CODED_S8("coded_s8", BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8),
}
