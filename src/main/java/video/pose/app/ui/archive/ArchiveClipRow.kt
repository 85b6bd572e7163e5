/*
 * Holds the display data for one archived clip, flattening its metadata, marks, voiceovers,
 * transcript and camera angles into one row value.
 */
package video.pose.app.ui.archive

import video.pose.app.album.archive.ArchiveMediaRef

data class ArchiveClipRow(
    val entryId: String,
    val title: String,
    val sessionId: String,
    val runId: String,
    val tags: List<String>,
    val note: String?,
    val favourite: Boolean,
    val durationMs: Long?,
    val cameras: List<String>,
    val marks: List<ArchiveMarkRow>,
    val voiceovers: List<ArchiveVoiceoverRow>,
    val transcriptText: String?,
    val angles: List<ArchiveAngleChoice>,
) {
    // First angle that has media, otherwise the first angle at all.
    val compareRef: ArchiveMediaRef?
        get() = (angles.firstOrNull { it.hasMedia } ?: angles.firstOrNull())?.ref

    /**
     * Joins the title, note, tags and cameras with single spaces, and a null note becomes empty,
     * so gaps can double: title "Run", no note, tags [a] and no cameras gives "Run  a ".
     */
    val searchText: String
        get() = buildString {
            append(title)
            append(' ')
            append(note.orEmpty())
            append(' ')
            append(tags.joinToString(" "))
            append(' ')
            append(cameras.joinToString(" "))
        }
}
