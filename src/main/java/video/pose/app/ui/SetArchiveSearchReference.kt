/*
 * Wraps the archive browser model's search setter as a plain string callback.
 */
package video.pose.app.ui

import video.pose.app.ui.archive.ArchiveBrowserModel

internal class SetArchiveSearchReference(
    private val receiver: ArchiveBrowserModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        receiver.setSearch(text)
    }
}
