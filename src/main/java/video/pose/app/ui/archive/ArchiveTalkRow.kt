package video.pose.app.ui.archive

import video.pose.app.album.archive.ArchiveAssetRef
import video.pose.app.ui.talk.TalkRow

/** One rendered Archive talk turn. */
data class ArchiveTalkRow(
    val entryId: String,
    /** The talk timeline row this entry maps to, if any. */
    val row: TalkRow?,
    val signature: ArchiveSignature,
    val unreadable: Boolean,
    val transcriptText: String?,
    val attachments: List<ArchiveAssetRef>,
    val voiceChunks: List<ArchiveAssetRef>,
)
