package video.pose.app

import video.pose.app.album.AlbumAuthority

/** Passes the authentication outcome on to the album authority. */
internal suspend fun AlbumAuthority.authenticateAlbum(success: Boolean) {
    // Failed outcomes are forwarded too, not only successful ones.
    authenticated(success)
}
