package video.pose.app.nearby.rangetest

import java.io.IOException
import java.net.Socket
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.transfer.ByteStream

/**
 * A [ByteStream] over a plain [Socket] that, after closing or aborting,
 * checks that the socket really is closed.
 */
class RangeSocketStream(private val socket: Socket) : ByteStream {
    private val delegate = SocketByteStream(socket, 0)

    /**
     * Uses the interface default rather than forwarding the delegate's diagnostic.
     */
    override fun linkDiagnostic(): String? = super<ByteStream>.linkDiagnostic()

    override suspend fun write(bytes: ByteArray) = delegate.write(bytes)

    override suspend fun readExact(n: Int): ByteArray = delegate.readExact(n)

    override suspend fun close() {
        delegate.close()
        // Close runs first, then confirm() throws IOException if the socket is still open, so a
        // socket left open never passes unnoticed.
        confirm()
    }

    override suspend fun abort() {
        delegate.abort()
        confirm()
    }

    /** Throws when the delegate's close or abort left the socket open. */
    private fun confirm() {
        if (!socket.isClosed) {
            throw IOException("socket not closed")
        }
    }
}
