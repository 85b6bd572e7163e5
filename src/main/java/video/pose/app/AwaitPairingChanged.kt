/*
 * Suspends until the album authority reports a pairing change.
 */
package video.pose.app

private suspend fun AppGraph.AlbumParts.awaitPairingChanged() = authority.pairingChanged()
