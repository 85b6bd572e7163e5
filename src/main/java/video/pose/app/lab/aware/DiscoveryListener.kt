/*
 * Receives a discovery session's lifecycle: its start, each discovered peer with service bytes,
 * messages, send outcomes and failures.
 */
package video.pose.app.lab.aware

/** Callbacks from a discovery session. */
interface DiscoveryListener {
  fun onStarted(session: LabDiscoverySession)

  fun onDiscovered(
    peer: LabPeer,
    ssi: ByteArray,
  )

  fun onMessage(
    peer: LabPeer,
    message: ByteArray,
  )

  fun onSendResult(
    messageId: Int,
    delivered: Boolean,
  )

  fun onTerminated()

  fun onConfigFailed()
}
