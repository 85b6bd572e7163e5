/*
 * Defines the closed set of events a nearby peer link can report, from advertisement sightings
 * through connecting and authentication to LAN and BLE link changes.
 */
package video.pose.core.nearby

sealed interface PeerEvent {
    /**
     * The only event with a payload: the advertisement's received signal strength.
     */
    data class AdvertisementSeen(val rssi: Int) : PeerEvent
    data object ConnectStarted : PeerEvent
    data object Authenticated : PeerEvent
    data object AuthFailed : PeerEvent
    data object LanDiscoveryStarted : PeerEvent
    data object LanConnected : PeerEvent
    data object LanLost : PeerEvent
    data object BleConnected : PeerEvent
    data object BleLost : PeerEvent
    data object BleFailed : PeerEvent
    data object LanUnavailable : PeerEvent
}
