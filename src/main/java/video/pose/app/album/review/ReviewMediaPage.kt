package video.pose.app.album.review

import video.pose.core.media.ReplayManifestPage

/** One media manifest page plus the cursor for the next page, if any. */
data class ReviewMediaPage(
    val page: ReplayManifestPage,
    val output: ReviewOutputBinding,
    val next: ReviewMediaCursor?,
)
