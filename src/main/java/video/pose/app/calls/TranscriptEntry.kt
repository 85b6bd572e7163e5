package video.pose.app.calls

/**
 * One transcript line as the client sees it. Bundles the display fields, the ordering
 * fields, and the `state`. Equality (`data class`) over these fields is what lets the
 * model report "did anything change" without a separate dirty flag.
 *
 * @property lang the speaking language of the line.
 * @property tr translations keyed by bare base language code.
 * @property state TENTATIVE while the line may still change, KEPT or CORRECTED once final.
 * @property seq replication sequence of the line; 0 while only known locally.
 * @property order insertion stamp — speech arrives out of order, so lines are sorted by
 *   this rather than by the map's insertion order.
 */
data class TranscriptEntry(
    val id: String,
    val uid: Long,
    val speaker: String,
    val at: Long,
    val lang: String,
    val text: String,
    val tr: Map<String, String>,
    val state: EntryState,
    internal val seq: Long = 0,
    internal val order: Long = 0,
)
