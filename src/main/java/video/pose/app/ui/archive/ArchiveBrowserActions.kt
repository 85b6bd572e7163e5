package video.pose.app.ui.archive

import video.pose.app.album.archive.ArchiveAssetRef
import video.pose.app.album.archive.ArchiveMediaRef

/**
 * The browser's effects into the rest of the app, as one interface.
 *
 * Every effect defaults to a no-op so callers override only what their host can actually do.
 */
interface ArchiveBrowserActions {
    /** Opens a visible clip's media from the given choices. */
    fun openClip(choices: List<ArchiveMediaRef>): Unit = Unit

    /** Opens a visible demo's media. */
    fun openDemo(ref: ArchiveMediaRef): Unit = Unit

    /** Side-by-side review of the given clips/demos. */
    fun compare(refs: List<ArchiveMediaRef>): Unit = Unit

    /** Opens a talk attachment. */
    fun openAttachment(ref: ArchiveAssetRef): Unit = Unit

    /** Plays an archived talk row's voice note. */
    fun playArchivedVoice(row: ArchiveTalkRow): Unit = Unit

    /** Plays an archived mark's voice note. */
    fun playMarkNote(mark: ArchiveMarkRow): Unit = Unit

    /** Copies the pending row's text into the current Talk draft. */
    fun copyPendingTextToDraft(draft: ArchiveDraftRow): Unit = Unit
}
