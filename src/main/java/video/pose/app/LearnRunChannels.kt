package video.pose.app

import video.pose.app.media.originals.OriginalsMount
import video.pose.core.album.AlbumRunListPage

/** Records the channel for every run on the page. */
internal suspend fun OriginalsMount.learnRunChannels(page: AlbumRunListPage, channel: String): Unit {
    // One DAO call per row; an empty page records nothing.
    page.items.forEach { row ->
        db.riderPlanDao().learnChannel(deviceId, row.sessionId, row.runId, channel)
    }
}
