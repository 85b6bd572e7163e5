/*
 * Wraps ArchiveBrowserModel.compare as a no-argument callback for UI handlers.
 */
package video.pose.app.ui

import video.pose.app.ui.archive.ArchiveBrowserModel

internal class CompareAction(private val model: ArchiveBrowserModel) : () -> Unit {
    override fun invoke() = model.compare()
}
