/*
 * Holds either the saved comparison or a refusal's reason string, and being sealed, a when can
 * match both cases exhaustively.
 */
package video.pose.app.album

sealed interface SavedComparisonResult {
    data class Saved(val comparison: SavedComparison) : SavedComparisonResult
    data class Refused(val reason: String) : SavedComparisonResult
}
