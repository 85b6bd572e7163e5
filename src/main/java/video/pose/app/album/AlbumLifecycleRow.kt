package video.pose.app.album

/** The run tombstone (deleted or not), kept per owning account. */
data class AlbumLifecycleRow(
    val owner: String,
    val sessionId: String, val runId: String,
    val state: String,
    val deletedAtMs: Long?,
    /** When Recently Deleted underlying data expires. */
    val expiresAtMs: Long?,
    val pending: Boolean,
    val changedAtMs: Long,
    val displayJson: String? = null,
    val scope: String = "ACCOUNT",
)
