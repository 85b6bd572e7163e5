/*
 * Closed set of outcomes for one manifest page request: a page, Tombstone, or a failure reason.
 */
package video.pose.app.album.demos

import video.pose.core.media.ReplayManifestPage

sealed interface DemoManifestResult {
    data class Page(val page: ReplayManifestPage) : DemoManifestResult
    data object Tombstone : DemoManifestResult
    data class Failed(val reason: String) : DemoManifestResult
}
