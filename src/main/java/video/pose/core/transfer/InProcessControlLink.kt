/*
 * Connects two ControlLink ends in memory: each end's send feeds the channel the other end reads
 * as incoming. With unbounded channels, send never waits for capacity; it throws
 * LinkClosedException after this end closes or when the outgoing channel refuses the message.
 */
package video.pose.core.transfer

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * A connected pair of [ControlLink]s backed by in-process channels.
 */
object InProcessControlLink {
    fun pair(): Pair<ControlLink, ControlLink> {
        val aToB = Channel<ByteArray>(Channel.UNLIMITED)
        val bToA = Channel<ByteArray>(Channel.UNLIMITED)
        return End("self:camera", aToB, bToA) to End("self:rider", bToA, aToB)
    }

    private class End(
        override val peerHint: String,
        private val out: Channel<ByteArray>,
        private val inbox: Channel<ByteArray>,
    ) : ControlLink {
        override suspend fun send(message: ByteArray) {
            if (closed) throw LinkClosedException("in-process control link closed")
            if (out.trySend(message).isFailure) throw LinkClosedException("in-process control link closed")
        }
        override val incoming: ReceiveChannel<ByteArray> get() = inbox
        @Volatile private var closed = false
        /**
         * Closing one end closes both channels, so the peer's later sends fail and its incoming
         * ends once drained.
         */
        override suspend fun close() { closed = true; out.close(); inbox.close() }
    }
}
