package video.pose.app

import androidx.room.withTransaction

import video.pose.app.media.originals.OriginalsMount
import video.pose.core.album.AlbumRunListPage

/** Records the page's channel inside a single database transaction. */
internal suspend fun OriginalsMount.learnChannelInTransaction(channel: String, page: AlbumRunListPage) {
    // If any row fails, Room rolls back, so no page is half-recorded.
    db.withTransaction { learnRunChannels(page, channel) }
}
