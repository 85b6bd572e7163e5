/*
 * Holds a snapshot of veto delivery. settled is true for any phase other than "delivering". line
 * renders the fields as key=value pairs and appends retrying and reason only when they are
 * non-null.
 */
package video.pose.core.cloud

/** Snapshot of stream-veto delivery with a one-line summary. */
public data class StreamTimingVetoStatus(
    val phase: String,
    val reason: String?,
    val owed: Int,
    val acknowledged: Long,
    val wrongCamera: Int,
    val refused: Int,
    val retrying: String?,
    val sequence: Long,
) {
    public val settled: Boolean get() = phase != "delivering"
    public val line: String
        get() = "state=$phase owed=$owed acknowledged=$acknowledged " +
            "wrong_camera=$wrongCamera refused=$refused" +
            (retrying?.let { " retrying=$it" } ?: "") +
            (reason?.let { " reason=$it" } ?: "")
}
