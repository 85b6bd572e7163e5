/*
 * Gives the target with the given id a new label.
 */
package video.pose.app.ui

import video.pose.app.media.originals.OriginalsMount

private suspend fun renameTarget(targetMount: OriginalsMount?, id: String, label: String) {
    // A null mount or null settings does nothing.
    targetMount?.targetSettings?.rename(id, label)
}
