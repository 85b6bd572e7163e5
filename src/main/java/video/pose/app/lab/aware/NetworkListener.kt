/*
 * Callbacks for lab network availability, loss, absence and peer address.
 */
package video.pose.app.lab.aware

interface NetworkListener {
    fun onAvailable(network: LabNetwork)

    fun onLost()

    fun onUnavailable()

    fun onPeerAddress(address: PeerAddress)
}
