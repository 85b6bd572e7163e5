/*
 * Orders replay marks by ascending createdAt, and ties compare as zero.
 */
package video.pose.core.store

import video.pose.core.model.ReplayMark

class MarksByCreatedAt : Comparator<ReplayMark> {
    override fun compare(a: ReplayMark, b: ReplayMark): Int = compareValues(a.createdAt, b.createdAt)
}
