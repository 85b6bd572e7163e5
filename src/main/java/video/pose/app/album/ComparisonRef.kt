package video.pose.app.album

/**
 * One source of a comparison. The kind of source is the variant ([Run]/[Archived]/[Demo]);
 * there is no separate `kind` field.
 */
sealed interface ComparisonRef {
    /** A run's capture from a given camera. */
    data class Run(val riderId: String, val sessionId: String, val runId: String, val cameraId: String) : ComparisonRef

    /** An archived capture, keyed by its namespace and entry id. */
    data class Archived(val namespace: String, val entryId: String, val angleEntryId: String? = null) : ComparisonRef

    /** A demo stream. */
    data class Demo(val demoId: String, val version: Long, val cameraId: String, val streamId: String) : ComparisonRef
}
