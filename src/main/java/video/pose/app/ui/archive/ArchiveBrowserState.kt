/*
 * One immutable snapshot of the archive browser screen. ArchiveBrowserModel replaces it wholesale
 * through copy, and the visible* filters derive the displayed rows from it.
 */
package video.pose.app.ui.archive

import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.ArchiveNamespace

/**
 * The defaults describe an idle browser on the REVIEW section with no namespace selected; the
 * empty search makes every visible* filter keep all rows.
 */
data class ArchiveBrowserState(
    val namespaces: List<ArchiveNamespace> = emptyList(),
    val selected: String? = null,
    val section: ArchiveSection = ArchiveSection.REVIEW,
    val search: String = "",
    val status: ArchiveStatus = ArchiveStatus.IDLE,
    val clips: List<ArchiveClipRow> = emptyList(),
    val talk: List<ArchiveTalkRow> = emptyList(),
    val demos: List<ArchiveDemoRow> = emptyList(),
    val drafts: List<ArchiveDraftRow> = emptyList(),
    /** The archived media the user checked for side-by-side comparison. */
    val compareSelected: List<ArchiveMediaRef> = emptyList(),
    val message: String? = null,
)
