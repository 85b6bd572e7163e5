package video.pose.app.lab.aware

import video.pose.core.transfer.SecureChannel

/**
 * The publisher side of the handshake: accepts on [socket], answering the
 * rider with [ltkFor].
 */
internal suspend fun AwareLabEngine.publisherChannel(socket: LabSocket): SecureChannel =
  SecureChannel.accept(socket.stream, keys.localId, { rider -> ltkFor(rider) })
