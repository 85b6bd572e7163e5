/*
 * Orders captures by ascending createdAt, and equal timestamps compare as zero.
 */
package video.pose.core.store

import video.pose.core.model.Capture

class CapturesByCreatedAt : Comparator<Capture> {
    override fun compare(a: Capture, b: Capture): Int = compareValues(a.createdAt, b.createdAt)
}
