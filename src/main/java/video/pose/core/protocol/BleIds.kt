/*
 * Groups the Bluetooth LE UUID strings for one main service, its three characteristics and two
 * further services, plus a message byte cap.
 */
package video.pose.core.protocol

object BleIds {
    const val SERVICE_UUID = "7a1e5f10-9a2b-4c3d-8e0f-706f73655631"
    const val CONTROL_RX_UUID = "7a1e5f10-9a2b-4c3d-8e0f-706f73655632"
    const val CONTROL_TX_UUID = "7a1e5f10-9a2b-4c3d-8e0f-706f73655633"
    const val STATUS_UUID = "7a1e5f10-9a2b-4c3d-8e0f-706f73655634"
    const val CHAT_SERVICE_UUID = "7a1e5f10-9a2b-4c3d-8e0f-706f73655641"
    const val RANGE_SERVICE_UUID = "7a1e5f10-9a2b-4c3d-8e0f-706f73655642"
    /**
     * 8 * 1024 gives a cap of 8192 bytes.
     */
    const val MAX_BLE_MESSAGE_BYTES = 8 * 1024
}
