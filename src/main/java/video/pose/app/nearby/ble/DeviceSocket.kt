/*
 * Wraps an Android BluetoothSocket as an L2capSocket, passing stream access, connect and close
 * straight through to it.
 */
package video.pose.app.nearby.ble

import android.bluetooth.BluetoothSocket
import java.io.InputStream
import java.io.OutputStream

internal class DeviceSocket(private val socket: BluetoothSocket) : L2capSocket {
    override fun input(): InputStream = socket.inputStream
    override fun output(): OutputStream = socket.outputStream
    /**
     * Blocks until the connection is made, or throws an IOException if it fails.
     */
    override fun connect() = socket.connect()
    override fun close() = socket.close()
}
