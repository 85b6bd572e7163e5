/*
 * Suspends while the demo clip source downloads the published form of one demo item.
 */
package video.pose.app.ui

import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.library.DemoItem

/**
 * Downloads one published demo asset.
 */
internal suspend fun demoLibraryDownload(
    source: DemoClipSource,
    item: DemoItem,
) {
    source.download(item.published())
}
