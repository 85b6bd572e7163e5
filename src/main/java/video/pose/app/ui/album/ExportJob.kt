package video.pose.app.ui.album

import video.pose.app.album.AlbumShareResult

/**
 * An export: its title and the work that prepares the result.
 */
internal class ExportJob(
    /**
     * What is being saved.
     */
    val title: String,
    val prepare: suspend () -> AlbumShareResult,
)
