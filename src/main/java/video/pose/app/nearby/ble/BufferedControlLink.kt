package video.pose.app.nearby.ble

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import video.pose.core.transfer.ControlLink

// Lets a consumer inspect the link's first message - to branch on it - while still handing
// the ControlLink on as the incoming stream for whatever owns it next.
class BufferedControlLink(
    private val delegate: ControlLink,
    first: ByteArray,
    scope: CoroutineScope,
) : ControlLink {

    override val peerHint = delegate.peerHint

    /**
     * The channel is new and empty with spare capacity, so trySend succeeds and the first message
     * comes out before any forwarded one.
     */
    private val buffer = Channel<ByteArray>(Channel.BUFFERED).also { it.trySend(first) }
    override val incoming: ReceiveChannel<ByteArray> = buffer

    init {
        scope.launch {
            try {
                for (msg in delegate.incoming) {
                    // Suspends while the buffer is full, so the delegate is only read as fast as
                    // the consumer drains.
                    buffer.send(msg)
                }
            } catch (e: Throwable) {
                // A failed delegate stream closes the buffer with its error, so the consumer sees
                // the failure rather than a clean end.
                if (e !is CancellationException) buffer.close(e)
            }
            // Closing the buffer gives the consumer its end of stream.
            buffer.close()
        }
    }

    override suspend fun send(message: ByteArray) = delegate.send(message)

    override suspend fun close() {
        buffer.close()
        delegate.close()
    }
}
