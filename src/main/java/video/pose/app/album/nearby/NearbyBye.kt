package video.pose.app.album.nearby

import video.pose.core.transfer.SecureChannel

/**
 * Sends the goodbye frame on the held connection's channel.
 */
internal suspend fun sendBye(held: NearbyAlbumSource.Connection) {
    val channel: SecureChannel = held.channel
    // No reply frame is read after the goodbye.
    channel.sendRaw(AlbumWire.bye())
}
