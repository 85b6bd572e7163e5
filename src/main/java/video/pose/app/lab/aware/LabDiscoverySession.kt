package video.pose.app.lab.aware

/**
 * A discovery session. Peer messages flow to the listener; network
 * requests are made against a discovered peer handle.
 */
interface LabDiscoverySession {
  fun send(
    peer: LabPeer,
    messageId: Int,
    message: ByteArray,
  )

  /**
   * peer must be a handle this session discovered, as the class states.
   */
  fun requestNetwork(
    peer: LabPeer,
    timeoutMs: Int,
    listener: NetworkListener,
  ): LabNetworkRequest

  fun close()
}
