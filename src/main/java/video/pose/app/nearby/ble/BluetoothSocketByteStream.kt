package video.pose.app.nearby.ble

import android.bluetooth.BluetoothSocket
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import video.pose.core.transfer.ByteStream

// Byte pipe over a socket link. Two different threads must never race on the same socket
// stream (read-read or write-write), so reads and writes are independently serialized with
// separate mutexes. Both directions are buffered.
class BluetoothSocketByteStream(
    private val socket: L2capSocket,
) : ByteStream {

    companion object {
        private const val BUFFER = 64 * 1024

        // Adapts a classic (blocking) Bluetooth socket.
        fun wrap(socket: BluetoothSocket): BluetoothSocketByteStream =
            BluetoothSocketByteStream(DeviceSocket(socket))
    }

    private val input = BufferedInputStream(socket.input(), BUFFER)
    private val output = BufferedOutputStream(socket.output(), BUFFER)
    private val readMutex = Mutex()
    private val writeMutex = Mutex()

    override suspend fun write(bytes: ByteArray) = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            // Flush on every write so the bytes go out now instead of waiting in the 64 KiB
            // buffer.
            output.write(bytes)
            output.flush()
        }
    }

    override suspend fun readExact(n: Int): ByteArray = readMutex.withLock {
        withContext(Dispatchers.IO) {
            val buf = ByteArray(n)
            var read = 0
            while (read < n) {
                // A single read may return fewer bytes than asked, so keep reading until n bytes
                // have arrived; n of 0 returns an empty array without reading.
                val r = input.read(buf, read, n - read)
                // A negative count means the peer closed, so a partial message is reported rather
                // than returned.
                if (r < 0) throw EOFException("stream ended after $read of $n bytes")
                read += r
            }
            buf
        }
    }

    override suspend fun close() {
        withContext(Dispatchers.IO) {
            // A failed flush is ignored so the socket is still closed.
            runCatching { output.flush() }
            socket.close()
        }
    }

    // Closes the socket without flushing and without taking readMutex, so a reader blocked
    // in input.read is unblocked.
    override suspend fun abort() {
        withContext(Dispatchers.IO) { socket.close() }
    }
}
