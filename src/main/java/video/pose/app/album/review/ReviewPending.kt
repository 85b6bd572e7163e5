/*
 * Pairs a review video key with one replay manifest page.
 */
package video.pose.app.album.review

import video.pose.core.media.ReplayManifestPage

data class ReviewPending(val key: ReviewVideoKey, val page: ReplayManifestPage)
