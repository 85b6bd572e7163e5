package video.pose.core.album

/**
 * One Run as a server holds it across the Cameras that contribute to it.
 *
 * [createdWallEpochMs] is null where no camera contribution carried a wall
 * time: a reader placing the run must see "undated", not "1970".
 * [dateQuality] states the degree of the date the value carries.
 *
 * [cameraCount] is the contributing-camera total, which may exceed the listed
 * [contributions]. An entry that carries a camera list carries all of the
 * run's Cameras; otherwise it carries none.
 */
data class ServerRun(
    val sessionId: String,
    val runId: String,
    /** Run-wide epoch wall ms; null = undated. */
    val createdWallEpochMs: Long?,
    val dateQuality: ServerDateQuality,
    val contributions: List<ServerRunContribution>,
    val cameraCount: Int = contributions.size,
    val origin: RunOrigin = RunOrigin.RECORDING,
    val defaultTitle: String? = null,
    val audio: Boolean = false,
    val posters: Map<String, String> = emptyMap(),
    val fileImport: Boolean? = null,
    val riderOrdinal: Long? = null,
) {
    init {
        // An empty list passes with any cameraCount; a non-empty one must match exactly. With
        // cameraCount 3, zero contributions gives overflow true, two throws
        // IllegalArgumentException. The default cameraCount always passes. Hence overflow holds
        // only when the list is empty.
        require(contributions.isEmpty() || cameraCount == contributions.size) {
            "an entry is all of a run's Cameras or none"
        }
    }

    /** True when the run has more Cameras than the contributions listed here. */
    val overflow: Boolean get() = cameraCount > contributions.size

}
