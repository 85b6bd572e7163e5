/*
 * Adapts a FramedChannel into a ControlLink. A coroutine launched at construction moves each
 * received frame into a bounded inbox, which is exposed as incoming, while send writes frames
 * straight to the channel. When the reader fails or close() runs, both the inbox and the channel
 * are closed, so consumers see incoming end.
 */
package video.pose.core.transfer

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import video.pose.core.nearby.LocalRoute

class SecureControlLink(
    private val channel: FramedChannel,
    scope: CoroutineScope,
    override val peerHint: String,
    override val route: LocalRoute = LocalRoute.BLE,
) : ControlLink {
    /**
     * Capacity is 8: once eight frames are unread, the reader suspends, which stops it pulling
     * more from the channel.
     */
    private val inbox = Channel<ByteArray>(8)
    private val reader: Job = scope.launch {
        try {
            while (true) inbox.send(channel.receiveRaw())
        } catch (e: Exception) {
            // Any read failure just ends the reader; cleanup happens below.
        } finally {
            inbox.close()
            runCatching { channel.close() }
        }
    }

    override val incoming: ReceiveChannel<ByteArray> = inbox

    override suspend fun send(message: ByteArray) {
        if (channel.closed) throw LinkClosedException("secure control link closed")
        try {
            channel.sendRaw(message)
        } catch (e: LinkClosedException) {
            throw e
        } catch (e: IOException) {
            // An I/O failure tears down the whole link before it is rethrown as
            // LinkClosedException.
            close()
            throw LinkClosedException(e.message ?: "secure control link write failed")
        }
    }

    override suspend fun close() {
        runCatching { channel.close() }
        reader.cancel()
        inbox.close()
    }
}
