/*
 * A single L2CAP connection: connect may throw IOException, and its streams carry data until
 * close.
 */
package video.pose.app.nearby.ble

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface L2capSocket {
    @Throws(IOException::class)
    fun connect()
    fun input(): InputStream
    fun output(): OutputStream
    fun close()
}
