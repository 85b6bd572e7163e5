/*
 * Adds a tie-breaker to an existing row ordering. Only when the previous comparator returns zero
 * are the two rows compared by projectId through compareValues.
 */
package video.pose.app.album

import java.util.Comparator

class RoomSavedComparisonsProjectIdThen(
    private val previousComparator: Comparator<SavedComparisonRow>,
) : Comparator<SavedComparisonRow> {
    override fun compare(a: SavedComparisonRow, b: SavedComparisonRow): Int {
        val previous = previousComparator.compare(a, b)
        return if (previous != 0) previous else compareValues(a.projectId, b.projectId)
    }
}
