/*
 * Orders rows newest first: compareValues gets its arguments swapped, so an updatedAtMs of 900
 * sorts before 300.
 */
package video.pose.app.album

import java.util.Comparator

class RoomSavedComparisonsUpdatedDescending : Comparator<SavedComparisonRow> {
    override fun compare(a: SavedComparisonRow, b: SavedComparisonRow): Int = compareValues(b.updatedAtMs, a.updatedAtMs)
}
