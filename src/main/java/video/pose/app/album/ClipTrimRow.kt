package video.pose.app.album

/** One camera's trim state of a run in clip_trims_v1, keyed by owner, session, run and camera. */
data class ClipTrimRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val state: String,
    val suggestedJson: String,
    val streamId: String?,
    val fromPtsUs: Long?,
    val toPtsUs: Long?,
    val algorithmVersion: String,
    val error: String?,
    val frameJson: String? = null,
) {
    /** True when the row carries nothing, the same test MIGRATION_34_35 drops rows by. */
    fun isBlank(): Boolean =
        state == ClipTrim.State.NONE.stored && suggestedJson == "[]" && algorithmVersion == "" &&
            error == null && frameJson == null
}
