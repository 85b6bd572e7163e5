package video.pose.app.ui.archive

/** One Voiceover clip row. */
data class ArchiveVoiceoverRow(
    val entryId: String,
    val name: String?,
    val durationMs: Long,
    val interrupted: Boolean,
)
