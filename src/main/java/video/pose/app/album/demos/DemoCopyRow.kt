package video.pose.app.album.demos

/**
 * This device's copy of one demo in `demo_copies_v1`: its [status] key, the demo's media facts at
 * [demoVersion], the bytes done, the stored projection and the frozen entry as [metadataJson].
 */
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
    val copyStatus: DemoCopyStatus get() = DemoCopyStatus.of(status)
}
