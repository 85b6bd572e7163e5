/*
 * Applies the same ascending createdAt order as CapturesByCreatedAt and does no session filtering.
 */
package video.pose.core.store

import video.pose.core.model.Capture

class CapturesForSessionByCreatedAt : Comparator<Capture> {
    override fun compare(a: Capture, b: Capture): Int = compareValues(a.createdAt, b.createdAt)
}
