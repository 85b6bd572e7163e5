package video.pose.app

import video.pose.app.album.RunPosters
import video.pose.core.album.AlbumRunListPage

/** Prepares posters for the runs on the page. */
internal suspend fun RunPosters.prepareRuns(page: AlbumRunListPage) { prepare(page.items) }
