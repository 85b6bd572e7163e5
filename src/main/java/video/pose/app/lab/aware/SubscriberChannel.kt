package video.pose.app.lab.aware

import video.pose.core.transfer.SecureChannel

/**
 * The subscriber side of the handshake: connects over [socket] to the peer
 * with the run id and the long-term key.
 */
internal suspend fun AwareLabEngine.subscriberChannel(socket: LabSocket): SecureChannel =
  SecureChannel.connect(socket.stream, keys.localId, keys.peerId, runId, keys.ltk)
