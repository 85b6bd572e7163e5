package video.pose.app.album.demos

/** One demo of the `demo-v1` contract: a reserved draft, or a published (or trashed) video. */
sealed interface DemoEntry {
    val id: String
    val title: String
    val sourceUrl: String?
    val version: Long
    val createdAtMs: Long

    /** A reservation not yet published; [importId] names the import it was made from, if any. */
    data class Draft(
        override val id: String,
        val requestId: String,
        val importId: String?,
        override val title: String,
        override val sourceUrl: String?,
        override val version: Long,
        override val createdAtMs: Long,
    ) : DemoEntry

    /** A published demo with its media facts; [audio] marks an audio-only clip. */
    data class Published(
        override val id: String,
        override val title: String,
        val uploader: DemoUploader,
        override val sourceUrl: String?,
        val durationUs: Long,
        val bytes: Long,
        val cameraId: String,
        val streamId: String,
        override val version: Long,
        override val createdAtMs: Long,
        val audio: Boolean = false,
    ) : DemoEntry
}

/** Who published a demo. */
data class DemoUploader(val id: String, val name: String)
