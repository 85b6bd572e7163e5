/*
 * Computes the next PeerLinkState for each PeerEvent, and the reconnect backoff. It holds only its
 * two backoff settings, so the caller keeps the PeerLinkState, passes it in with each event and a
 * timestamp, and checks mayAttemptConnect before starting a connection. Each failure doubles the
 * retry delay from baseBackoffMs, up to maxBackoffMs. A fresh advertisement clears the failure
 * count and allows an immediate attempt.
 */
package video.pose.core.nearby

import kotlin.math.min

/**
 * Pure reducer + backoff + policy. State lives in the controller, as data;
 * this only computes transitions and timers. Deterministic, platform-free.
 */
class PeerConnectionMachine(
  private val baseBackoffMs: Long = 1_000,
  private val maxBackoffMs: Long = 8_000,
) {
  /**
   * Returns a copy of s; fields an event does not touch keep their values.
   */
  fun transition(
    s: PeerLinkState,
    e: PeerEvent,
    now: Long,
  ): PeerLinkState =
    when (e) {
      is PeerEvent.AdvertisementSeen ->
        when (s.state) {
          // A sighting resets consecutiveFailures and sets nextAttemptAt to now, so
          // mayAttemptConnect passes at once.
          PeerConnectionState.UNKNOWN, PeerConnectionState.OUT_OF_RANGE, PeerConnectionState.RECONNECTING,
          PeerConnectionState.SEEN_BLE,
          ->
            s.copy(
              state =
                if (s.state == PeerConnectionState.UNKNOWN || s.state == PeerConnectionState.SEEN_BLE) {
                  // A first or repeated sighting with no prior loss.
                  PeerConnectionState.SEEN_BLE
                } else {
                  // Reached from OUT_OF_RANGE or RECONNECTING, so a peer seen again after a loss
                  // is marked as reconnecting.
                  PeerConnectionState.RECONNECTING
                },
              lastSeenAt = now,
              lastRssi = e.rssi,
              consecutiveFailures = 0,
              nextAttemptAt = now,
            )
          // Already further along: only refresh the sighting.
          else -> s.copy(lastSeenAt = now, lastRssi = e.rssi)
        }

      // Applied whatever the current state is; there is no guard here.
      PeerEvent.ConnectStarted -> s.copy(state = PeerConnectionState.BLE_CONNECTING)
      PeerEvent.BleConnected -> s.copy(state = PeerConnectionState.BLE_CONNECTED)

      // BLE and auth failures both count toward backoff and drop the peer to OUT_OF_RANGE, which
      // mayAttemptConnect accepts once nextAttemptAt passes.
      PeerEvent.BleFailed, PeerEvent.AuthFailed -> {
        val f = s.consecutiveFailures + 1
        // The shift is failures minus one, held to 0..10. With the defaults, failures 1, 2, 3 and
        // 4 give 1000, 2000, 4000 and 8000 ms, and any later failure stays at 8000.
        val backoff = min(maxBackoffMs, baseBackoffMs shl (f - 1).coerceIn(0, 10))
        s.copy(
          state = PeerConnectionState.OUT_OF_RANGE,
          lastLostAt = now,
          consecutiveFailures = f,
          nextAttemptAt = now + backoff,
        )
      }

      // Success clears the failure count, so the next failure starts again at baseBackoffMs.
      PeerEvent.Authenticated ->
        s.copy(
          state = PeerConnectionState.AUTHENTICATED,
          lastConnectedAt = now,
          consecutiveFailures = 0,
        )

      // LAN events change state only when controlUp is true; otherwise s is returned unchanged.
      PeerEvent.LanDiscoveryStarted -> {
        if (s.state.controlUp) s.copy(state = PeerConnectionState.HIGH_BANDWIDTH_DISCOVERY) else s
      }

      PeerEvent.LanConnected -> {
        if (s.state.controlUp) s.copy(state = PeerConnectionState.HIGH_BANDWIDTH_CONNECTED) else s
      }

      // Losing the LAN, or finding it unavailable, falls back to control-only AUTHENTICATED
      // instead of dropping the peer.
      PeerEvent.LanUnavailable, PeerEvent.LanLost -> {
        if (s.state.controlUp) {
          s.copy(state = PeerConnectionState.AUTHENTICATED)
        } else {
          s
        } // no-op if control never up
      }

      // Unlike a failure, this keeps consecutiveFailures and sets nextAttemptAt to now, so a retry
      // may start immediately.
      PeerEvent.BleLost ->
        s.copy(
          state = PeerConnectionState.OUT_OF_RANGE,
          lastLostAt = now,
          nextAttemptAt = now,
        )
    }

  /** Gate the controller applies before calling connect: respect backoff, only from seen/reconnecting/out_of_range. */
  fun mayAttemptConnect(
    s: PeerLinkState,
    now: Long,
  ): Boolean =
    s.state in
      setOf(
        PeerConnectionState.SEEN_BLE,
        PeerConnectionState.RECONNECTING,
        PeerConnectionState.OUT_OF_RANGE,
      ) &&
      now >= s.nextAttemptAt
}
