package video.pose.app.album

/**
 * One camera's trim record in `clip_trims_v1`: the detection [state] with its suggested ranges as
 * JSON, the stream range, the algorithm that produced it, the last error and the stored framing.
 */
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
    val frameJson: String?,
) {
    /** True when the record holds nothing beyond its key, as a freshly made one. */
    fun isBlank(): Boolean =
        state == ClipTrim.State.NONE.stored && suggestedJson == "[]" && streamId == null &&
            fromPtsUs == null && toPtsUs == null && algorithmVersion.isEmpty() && error == null && frameJson == null
}
