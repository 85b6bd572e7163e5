/*
 * A server-side L2CAP channel: accept yields connected sockets, and localPsm gives its channel
 * number.
 */
package video.pose.app.nearby.ble

import java.io.IOException

interface L2capServer {
    fun accept(): L2capSocket
    @Throws(IOException::class)
    fun close()
    val localPsm: Int
}
