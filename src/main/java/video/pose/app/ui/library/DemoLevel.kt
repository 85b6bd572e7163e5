package video.pose.app.ui.library

import java.time.LocalDate
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.library.DemoItem
import video.pose.app.album.library.LibraryFolder

/**
 * One resolved level of the demo tab.
 *
 * @property folders the folders shown at this level.
 * @property uploads the upload progress rows shown at this level.
 * @property groups this level's completed clips, grouped by date.
 */
internal data class DemoLevel(
    val folders: List<LibraryFolder>,
    val uploads: List<DemoUploadRow>,
    val groups: List<Pair<LocalDate, List<DemoItem>>>,
) {
    /** The level's completed items in group order, for the flat view. */
    val items: List<DemoItem>
        get() = groups.flatMap { it.second }

    /** True when the level has nothing to show. */
    val empty: Boolean
        get() = folders.isEmpty() && uploads.isEmpty() && groups.isEmpty()
}
