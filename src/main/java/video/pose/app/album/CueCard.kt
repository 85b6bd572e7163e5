package video.pose.app.album

/**
 * One cue card. [clip] is the clip the card was shown over, if any.
 * [pinnedAtMs] is the time the card was pinned, [position] its place among
 * the pinned cards, and [doneAtMs] the time a pin was settled.
 */
data class CueCard(
    val id: String,
    val text: String,
    val clip: ClipKey?,
    val pinned: Boolean,
    val pinnedAtMs: Long?,
    val createdAtMs: Long,
    val position: CuePosition? = null,
    val doneAtMs: Long? = null,
    /** Id of the rider that triggered this pin, if any. */
    val riderId: String? = null,
    val conflict: Boolean = false,
)
