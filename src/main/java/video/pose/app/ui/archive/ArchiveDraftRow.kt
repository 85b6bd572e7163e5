/*
 * Holds one draft's display data, where detail, group and creation time may be absent.
 */
package video.pose.app.ui.archive

data class ArchiveDraftRow(
    val entryId: String,
    val kind: ArchiveDraftKind,
    val title: String,
    val detail: String?,
    val group: String?,
    val createdAtMs: Long?,
)
