package video.pose.app.lab.aware

/** Opens an initiator connection to a resolved peer's address. */
interface LabNetwork {
  /**
   * address must belong to a resolved peer, as the interface states.
   */
  suspend fun connect(
    address: PeerAddress,
    port: Int,
    timeoutMs: Int,
  ): LabSocket
}
