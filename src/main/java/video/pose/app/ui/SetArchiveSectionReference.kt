/*
 * Wraps the archive browser model's section setter as a callback, so it can be passed wherever a
 * function taking an ArchiveSection is expected.
 */
package video.pose.app.ui

import video.pose.app.ui.archive.ArchiveBrowserModel
import video.pose.app.ui.archive.ArchiveSection

internal class SetArchiveSectionReference(
    private val receiver: ArchiveBrowserModel,
) : (ArchiveSection) -> Unit {
    override fun invoke(section: ArchiveSection) {
        receiver.setSection(section)
    }
}
