/*
 * Orders runs by ascending runNumber, and equal numbers compare as zero.
 */
package video.pose.core.store

import video.pose.core.model.Run

class RunsByRunNumber : Comparator<Run> {
    override fun compare(a: Run, b: Run): Int = compareValues(a.runNumber, b.runNumber)
}
