package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow

class ClipMetadataSync(
    internal val owner: String,
    private val remote: ClipMetadataRemote,
    /**
     * Runs after a pulled page has been adopted under its fence, before the
     * fence is checked again.
     */
    private val onAdopted: suspend () -> Unit = {},
) {
    private val _favoriteRevision = MutableStateFlow(0L)

    private suspend fun pull(fence: Fence) {
        val account = fence.account
        // A stored cursor from another account is ignored, so the drain restarts at zero.
        val prior = getDao().cursor(owner)?.takeIf { it.accountId == account }
        var cursor = prior?.seq ?: 0L
        val maxPages = 8
        repeat(maxPages) {
            requireCurrent(fence)
            val page = remote.pull(cursor, fence.principal) ?: return
            // The remote call suspends, so the fence is checked again before the page is used.
            requireCurrent(fence)
            // Once the cursor is known, an empty page that stays at the cursor and has
            // no more is already sealed: reading it again only pays off while a migrated
            // drain still owes its replay (prior.replayOwed).
            if (page.items.isEmpty() && prior != null && page.upTo == cursor && !page.more &&
                !prior.replayOwed
            ) return
            // A page that does NOT advance the cursor returns with nothing adopted:
            //   • upTo < cursor: the page lies behind what this device already holds;
            //   • upTo == cursor on a page that claims more never converges, so stopping
            //     here keeps the drain bounded.
            if (page.upTo < cursor || (page.more && page.upTo == cursor)) return
            var adopted = false
            fenced(fence) { adopted = adopt(page, fence, account) }
            if (adopted) {
                onAdopted()
                requireCurrent(fence)
            }
            // Bumped once per page holding a favorite item, whether or not it was adopted.
            if (page.items.any { it.item == "favorite" }) {
                _favoriteRevision.value += 1
            }
            if (!page.more) return
            cursor = page.upTo
        }
        // Reached only after eight pages that all claimed more, since every return inside repeat
        // leaves pull itself.
        poke()
    }
}
