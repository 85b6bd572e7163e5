/*
 * Orders captures by deletedAt with the latest first, because compareValues receives its arguments
 * swapped.
 */
package video.pose.core.transfer

import video.pose.core.model.Capture

private class DeletedAtDescending : Comparator<Capture> {
    override fun compare(
        a: Capture,
        b: Capture,
    ): Int = compareValues(b.deletedAt, a.deletedAt)
}
