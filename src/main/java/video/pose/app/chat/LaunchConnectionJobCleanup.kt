/*
 * Tears down an ended connection: it unregisters the connection under connectionsGate, parks its
 * peer for a redial, closes it, then wakes the dialer and refreshes locks.
 */
package video.pose.app.chat

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Removes an ended connection, parks its peer for a redial and closes it. */
internal suspend fun ChatNearby.cleanupConnection(connection: ChatNearby.Connection) {
    beforeCleanupForTest?.invoke(connection.peerId, connection.inbound)
    releaseIncoming(connection)
    connectionsGate.withLock {
        // The identity check keeps a late cleanup from removing a newer connection for the same
        // peer.
        if (connections[connection.peerId] === connection) {
            connections.remove(connection.peerId)
            _connectedPeers.update { it - connection.peerId }
            _connectedCarriers.update { it - connection.peerId }
            _connectionActive.value = connections.isNotEmpty()
            parkDial(connection.peerId, connection.carrier, clock.nowMs() + 15_000L)
        }
    }
    connection.close("ended")
    dialKick.trySend(Unit)
    refreshLocks()
}
