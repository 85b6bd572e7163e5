package video.pose.core.camera

import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

/**
 * Authenticate a data stream, looking up the long-term key of the stored
 * pairing for the peer id presented during the handshake.
 */
internal suspend fun CameraCore.acceptDataChannel(stream: ByteStream): SecureChannel =
    SecureChannel.accept(stream, cameraId) { pairedLtkForData(it) }
