package video.pose.app.album

/**
 * Renderable mark — what the UI maps over.
 */
data class RunMark(
    val id: String,
    val riderId: String,
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val text: String,
    val drawing: MarkDrawing?,
    val creator: String,
    val pending: Boolean,
    val failed: Boolean = false,
    val createdAtMs: Long = 0L,
    val deleted: Boolean = false,
    val audio: MarkAudio? = null,
    val textRevision: Long = 0L,
    val speech: MarkSpeech? = null,
    /** Error code of the mark's last rejected edit, if any. */
    val editError: String? = null,
    val confirmedText: String? = null,
    /** Account id of the mark's creator, if known. */
    val creatorAccountId: String? = null,
    val autoAppended: Boolean = false,
    /** How the mark is anchored; `moment` by default. */
    val anchorScope: String = "moment",
) {
    /** The server rejected an edit of this mark's text as conflicting. */
    val editConflict: Boolean get() = editError == "text_conflict"
}
