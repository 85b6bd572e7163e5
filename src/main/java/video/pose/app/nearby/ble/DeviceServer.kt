/*
 * Wraps an Android BluetoothServerSocket as an L2capServer, and hands back each accepted
 * connection wrapped in a DeviceSocket.
 */
package video.pose.app.nearby.ble

import android.bluetooth.BluetoothServerSocket

internal class DeviceServer(private val server: BluetoothServerSocket) : L2capServer {
    override val localPsm: Int get() = server.psm
    /**
     * Blocks until a peer connects, as BluetoothServerSocket.accept does.
     */
    override fun accept(): L2capSocket = DeviceSocket(server.accept())
    override fun close() = server.close()
}
