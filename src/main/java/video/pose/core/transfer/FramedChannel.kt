package video.pose.core.transfer

import video.pose.core.protocol.Frame

/**
 * A framed data channel: raw byte messages, with typed [Frame] send/receive layered on top.
 */
interface FramedChannel {
    val peerDeviceId: String
    val purpose: String

    suspend fun sendRaw(plaintext: ByteArray)

    val closed: Boolean

    suspend fun receiveRaw(): ByteArray

    suspend fun close()

    /**
     * By default abort just closes; implementations can override it where abort must behave
     * differently.
     */
    suspend fun abort() = close()

    // Typed over the raw path: frames are encoded on send and decoded on receive.
    suspend fun send(frame: Frame) = sendRaw(Frame.encode(frame))

    /**
     * Each raw message received is decoded as exactly one Frame.
     */
    suspend fun receive(): Frame = Frame.decode(receiveRaw())
}
