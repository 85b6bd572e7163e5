/*
 * Holds the display data for one demo entry, together with its media reference.
 */
package video.pose.app.ui.archive

import video.pose.app.album.archive.ArchiveMediaRef

data class ArchiveDemoRow(
    val entryId: String,
    val title: String,
    val category: String,
    val uploader: String?,
    val sourceUrl: String?,
    val durationUs: Long?,
    val files: Int,
    val hasMedia: Boolean,
    val ref: ArchiveMediaRef,
) {
    /**
     * Joins the title, category and uploader with spaces, and a null uploader leaves a trailing
     * space.
     */
    val searchText: String
        get() = listOf(title, category, uploader.orEmpty()).joinToString(" ")
}
