/*
 * Bundles one batch of feed items with a Long next value.
 */
package video.pose.app.album

data class FeedPage(
    val items: List<FeedItem>,
    val next: Long,
)
