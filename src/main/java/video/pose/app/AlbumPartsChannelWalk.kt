package video.pose.app

import video.pose.app.album.ClipKey
import video.pose.app.album.ReviewChannels
import video.pose.app.album.review.HttpReview
import video.pose.app.album.review.ReviewAnswer
import video.pose.app.album.review.ReviewChannelScope
import video.pose.app.album.review.ReviewListCursor

/**
 * The walk of the selected channel's review list, run as the album's clips reload: while the selection needs one (a
 * channel not walked yet), the list is paged through under the channel's review scope and the runs it names are
 * applied to the album; the channel then counts as walked. Without a scope for the selected channel, or with a page
 * not answered, nothing is applied and a later reload walks again.
 */
internal class AlbumPartsChannelWalk(
    private val channels: ReviewChannels,
    private val review: HttpReview,
    private val scope: () -> ReviewChannelScope?,
) : suspend ((Set<ClipKey>) -> Unit) -> Unit {
    override suspend fun invoke(apply: (Set<ClipKey>) -> Unit) {
        val channel = channels.selectedNow() ?: return
        if (channel == channels.walked) return
        val at = scope()?.takeIf { it.channelId == channel } ?: return
        val listed = HashSet<ClipKey>()
        var cursor: ReviewListCursor? = null
        do {
            val page = (review.list(at, cursor) as? ReviewAnswer.Ready)?.value ?: return
            page.items.forEach { listed += ClipKey(it.key.sessionId, it.key.runId) }
            cursor = page.next
        } while (cursor != null)
        channels.walkEnded(channel)
        apply(listed)
        channels.walkApplied()
    }
}
