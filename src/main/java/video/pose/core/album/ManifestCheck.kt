/*
 * Manifest check outcome: an optional summary and refusal, plus generation, exchange id and
 * freshness tags.
 */
package video.pose.core.album

data class ManifestCheck(
    val summary: ManifestSummary? = null,
    val refusal: ManifestRefusal? = null,
    val generation: Long = 0,
    val exchangeId: String? = null,
    val freshness: Freshness = Freshness.FRESH,
) {
    val leavesOpen: Boolean
        get() {
            // False without a summary, even if a refusal is set.
            val held = summary ?: return false
            return held.execution != AlbumExecutionPhase.TERMINAL
        }
}
