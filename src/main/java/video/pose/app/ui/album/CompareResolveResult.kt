/*
 * Possible outcomes of resolving a comparison source into a displayable pane.
 */
package video.pose.app.ui.album

sealed interface CompareResolveResult {
    data object Preparing : CompareResolveResult
    data class Ready(val pane: ResolvedComparePane) : CompareResolveResult
    /**
     * Carries a retryable flag; offline defaults to false.
     */
    data class Unavailable(val retryable: Boolean, val offline: Boolean = false) : CompareResolveResult
    data class Unusable(val reason: CompareUnusableReason) : CompareResolveResult
    data object Missing : CompareResolveResult
}
