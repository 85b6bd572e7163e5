package video.pose.app.album.demos

/** The offline copy of one demo in demo_copies_v1, keyed by owner and demo id. */
data class DemoCopyRow(
    val owner: String,
    val demoId: String,
    val status: String,
    val cameraId: String,
    val streamId: String,
    val demoVersion: Long,
    val bytes: Long,
    val doneBytes: Long,
    val projectionJson: String?,
    val metadataJson: String?,
    val createdAtMs: Long,
    val changedAtMs: Long,
) {
    /** Unknown keys read as none. */
    val copyStatus: DemoCopyStatus
        get() = DemoCopyStatus.entries.firstOrNull { it.key == status } ?: DemoCopyStatus.NONE
}
