/*
 * Orders captures by runNumber, highest first, by comparing b's runNumber against a's.
 */
package video.pose.core.transfer

import video.pose.core.model.Capture

private class RunNumberDescending : Comparator<Capture> {
    override fun compare(
        a: Capture,
        b: Capture,
    ): Int = b.runNumber.compareTo(a.runNumber)
}
