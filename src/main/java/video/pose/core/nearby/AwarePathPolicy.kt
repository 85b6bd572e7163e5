package video.pose.core.nearby

/**
 * Picks the Wi-Fi Aware path for a peer. Android peers use open NDP; iPhone peers
 * need Wi-Fi Aware pairing on both sides, otherwise the path is unsupported.
 */
object AwarePathPolicy {
  enum class PeerPlatform { ANDROID, IOS }

  /**
   * reason is a fixed tag naming which branch picked the path.
   */
  data class Choice(val path: AwarePath, val reason: String)

  /**
   * Pairing flags matter only for iOS peers; an Android peer always gets OPEN_NDP whatever they
   * say.
   */
  fun choose(localPairingSupported: Boolean, peer: PeerPlatform, peerPairingSupported: Boolean): Choice =
    when (peer) {
      PeerPlatform.ANDROID -> Choice(AwarePath.OPEN_NDP, "android-peer")
      PeerPlatform.IOS ->
        // iPhone peers require Wi-Fi Aware pairing supported on both ends.
        if (localPairingSupported && peerPairingSupported) Choice(AwarePath.PLATFORM_PAIRING, "ios-peer")
        else Choice(AwarePath.UNSUPPORTED, "ios-requires-pairing")
    }
}
