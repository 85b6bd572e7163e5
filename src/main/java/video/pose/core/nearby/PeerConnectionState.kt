/*
 * Lists per-peer link stages, from first sighting through BLE, authentication and the
 * high-bandwidth link, plus the loss states. controlUp and dataUp group the stages, and label
 * gives a display string.
 */
package video.pose.core.nearby

/**
 * Per-peer connection state, independent of the transport carrying it.
 */
enum class PeerConnectionState {
  UNKNOWN,
  SEEN_BLE,
  BLE_CONNECTING,
  BLE_CONNECTED,
  AUTHENTICATED,
  HIGH_BANDWIDTH_DISCOVERY,
  HIGH_BANDWIDTH_CONNECTED,
  OUT_OF_RANGE,
  RECONNECTING,
  ;

  /** Control plane may flow. */
  val controlUp: Boolean get() =
    this == AUTHENTICATED || this == HIGH_BANDWIDTH_DISCOVERY ||
      this == HIGH_BANDWIDTH_CONNECTED

  /** High-bandwidth data plane may flow. */
  val dataUp: Boolean get() = this == HIGH_BANDWIDTH_CONNECTED

  /**
   * This when has no else branch, so a new constant must get a label here or the code will not
   * compile.
   */
  fun label(): String =
    when (this) {
      UNKNOWN -> "Not seen yet"
      SEEN_BLE -> "Nearby"
      BLE_CONNECTING -> "Connecting"
      BLE_CONNECTED -> "Authenticating"
      AUTHENTICATED -> "Connected (control only)"
      HIGH_BANDWIDTH_DISCOVERY -> "Connected · finding Wi-Fi link"
      HIGH_BANDWIDTH_CONNECTED -> "Connected"
      OUT_OF_RANGE -> "Out of range"
      RECONNECTING -> "Reconnecting"
    }
}
