package video.pose.app.album

/**
 * Wire form of one run mark.
 */
data class RunMarkWire(
    val id: String,
    val creator: String,
    val deleted: Boolean,
    val full: Boolean,
    val cameraId: String? = null,
    val streamId: String? = null,
    val sourcePtsUs: Long? = null,
    val text: String? = null,
    val drawing: String? = null,
    val textRevision: Long = 0L,
    val audio: MarkAudio? = null,
    val autoAppended: Boolean = false,
    /** Account that wrote the mark (see [RunMark]); optional on the wire. */
    val creatorAccount: String? = null,
    val createdAtMs: Long? = null,
    /** See [RunMark.anchorScope]. */
    val anchorScope: String? = null,
)
