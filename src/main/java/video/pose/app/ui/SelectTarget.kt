/*
 * Marks one target, by id, as selected or not selected.
 */
package video.pose.app.ui

import video.pose.app.media.originals.OriginalsMount

private suspend fun selectTarget(targetMount: OriginalsMount?, id: String, selected: Boolean) {
    // A null mount or null settings does nothing.
    targetMount?.targetSettings?.select(id, selected)
}
