package video.pose.core.target

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One per-frame observation of whether the target matched.
 *
 * [timeUs] is the frame's presentation time.
 * [ambiguous] records that the target could not be told apart from another
 * person, so even a [match] is not a reliable identification.
 * [trackId] names the underlying detector track (0 = untracked).
 *
 * [endUs] is the EXCLUSIVE end of the span this observation describes; it
 * defaults to one microsecond after [timeUs] and is never encoded when it
 * still has that default.
 */
@Serializable
public data class TargetObservation(
    val timeUs: Long,
    val match: Boolean,
    val ambiguous: Boolean = false,
    val trackId: Int = 0,
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val endUs: Long = timeUs + 1,
) {
    init {
        require(timeUs >= 0) { "observation time is nonnegative" }
        // The default endUs of timeUs + 1 would wrap to Long.MIN_VALUE here, so this check runs
        // before the next one to report that case by its cause.
        require(timeUs < Long.MAX_VALUE) { "an observation time must leave room for its end" }
        // Rejects empty and reversed spans, since an exclusive end equal to timeUs would cover no
        // time.
        require(endUs > timeUs) { "an observation ends strictly after it starts" }
        require(trackId >= 0) { "a track id is nonnegative; 0 means untracked" }
    }

    /** A match that is not ambiguous — identified, not merely present. */
    public val reliableMatch: Boolean get() = match && !ambiguous
}
