package video.pose.app

import video.pose.app.album.review.ReviewReadInvalidation
import video.pose.app.media.originals.OriginalsMount

/**
 * Playback opportunity on [mount]: refreshes the authenticated principal when none is
 * current, crosses an identity review boundary when the principal changed, resolves a
 * missing chat review selection and resumes the review cache's copies. Does nothing further once
 * [mount] is no longer the mounted one; `reviewWarming` is always cleared.
 */
internal suspend fun AppGraph.playbackOpportunity(
    mount: OriginalsMount,
) {
    try {
        if (mounted !== mount) return
        val before = account.currentAuthenticatedPrincipal(mount.deviceId)
        if (before == null) account.refreshAuthenticatedPrincipal(mount.deviceId)
        // The mount can be replaced during the suspending refresh, so it is checked again before
        // the principal is read.
        if (mounted !== mount) return
        val after = account.currentAuthenticatedPrincipal(mount.deviceId)
        // Going from no principal to one after the refresh also counts as a change and crosses the
        // boundary.
        if (after != before) {
            reviewPlaybackBoundary(ReviewReadInvalidation.Identity)
        }

        // Resolve a review selection the chat graph has not made yet.
        val chatGraph = chat.value
        if (after != null && chatGraph?.reviewSelectionSnapshot() == null) {
            chatGraph?.resolveReviewSelection()
        }

        // The review copies paused on the old principal queue again and a copy pass starts.
        reviewCache?.run { resumeCopyBurst(); kick() }
    } finally {
        reviewWarming.set(false)
    }
}
