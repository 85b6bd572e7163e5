/*
 * Wraps a pairing relay in a link for the client's rider and runs scanner-side pairing over it.
 */
package video.pose.core.camera

import video.pose.core.pairing.CameraPairingClient
import video.pose.core.pairing.PairingRelay
import video.pose.core.pairing.RelayPairingLink

suspend fun CameraCore.startPairingRelayClient(relay: PairingRelay, client: CameraPairingClient) {
    val link = RelayPairingLink(relay, client.riderId, scope)
    runCatching {
        runPairingAsScanner(link, client)
    }
}
