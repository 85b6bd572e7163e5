/*
 * Adapts ArchiveBrowserModel.toggleCompare into a callback taking the ArchiveMediaRef to toggle.
 */
package video.pose.app.ui

import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.ui.archive.ArchiveBrowserModel

internal class ToggleCompareAction(private val model: ArchiveBrowserModel) : (ArchiveMediaRef) -> Unit {
    override fun invoke(media: ArchiveMediaRef) = model.toggleCompare(media)
}
