/*
 * Holds a serializable, labeled box for one target version over a microsecond span, and rejects
 * inconsistent values when constructed.
 */
package video.pose.core.target

import kotlinx.serialization.Serializable

@Serializable
public data class TargetAnnotation(
    val targetId: String,
    val profileVersion: Long,
    val label: String,
    /** 0 means untracked. */
    val trackId: Int,
    val timeUs: Long,
    val endUs: Long,
    val box: NormalizedBox,
) {
    init {
        require(targetId.isNotBlank()) { "an annotation names its target" }
        require(profileVersion >= 1L) { "an annotation profile version starts at 1" }
        require(TargetProfile.validLabel(label)) { "an annotation label is 1..80 characters" }
        require(trackId >= 0) { "a track id is nonnegative; 0 means untracked" }
        require(timeUs >= 0L) { "annotation time is nonnegative" }
        // No end can be strictly after Long.MAX_VALUE, so this gives a clearer message than the
        // end check would for that start.
        require(timeUs < Long.MAX_VALUE) { "an annotation time must leave room for its end" }
        // For example, timeUs 100 requires endUs of at least 101.
        require(endUs > timeUs) { "an annotation ends strictly after it starts" }
    }
}
