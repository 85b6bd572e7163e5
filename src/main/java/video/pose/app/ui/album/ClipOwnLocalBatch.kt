/*
 * Carries prepared offers and a skipped count, and close releases every offer.
 */
package video.pose.app.ui.album

class ClipOwnLocalBatch(val prepared: List<ClipOwnLocalPrepared>, val skipped: Int) {
    /** 关闭本批所有 offer，单个失败不影响其余。 */
    fun close() {
        for (c in prepared) runCatching { c.offer.close() }
    }
}
