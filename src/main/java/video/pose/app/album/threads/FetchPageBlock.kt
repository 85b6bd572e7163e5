package video.pose.app.album.threads

/**
 * Fold one fetched page into the card store: merge the page's thread header over the stored
 * card (if any) and store the result; nothing is stored when the merge yields no card.
 */
internal class FetchPageBlock(
    private val ns: String,
    private val page: ThreadPage,
    private val comments: RoomVideoComments,
) : suspend () -> Unit? {
    /**
     * Returns null when the merge yields no card and nothing is written; Unit once the card is
     * stored.
     */
    override suspend fun invoke(): Unit? {
        val t = page.thread
        val row = ThreadMerge.card(
            ns = ns,
            t = t,
            existing = t.id?.let { comments.dao.card(ns, it) },
        ) ?: return null
        comments.dao.putCard(row)
        return Unit
    }
}
