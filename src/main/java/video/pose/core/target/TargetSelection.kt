package video.pose.core.target

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Which targets a clip is about, and how much time around each detection is kept.
 *
 * [NONE] describes an unfiltered recording. [enabled] with no targets is
 * rejected, as is [annotationEnabled] with no targets.
 */
@Serializable
data class TargetSelection(
    /** False ⇒ no target filtering. */
    val enabled: Boolean = false,
    /** The confirmed selection. */
    val targets: List<TargetProfile> = emptyList(),
    /** Seconds kept BEFORE a detection. */
    val preRollSeconds: Double = DEFAULT_ROLL_SECONDS,
    /** Seconds kept AFTER the last detection. */
    val postRollSeconds: Double = DEFAULT_ROLL_SECONDS,
    /** Also produce an annotated variant. */
    val annotationEnabled: Boolean = false,
    /**
     * Whether the ORIGINAL clip is uploaded alongside the filtered one.
     *
     * Defaults to `false`; the default is never written when serializing.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val uploadOriginals: Boolean = false,
) {
    init {
        // A disabled selection may still carry targets; only enabling filtering with an empty list
        // fails.
        require(!enabled || targets.isNotEmpty()) {
            "target filtering cannot be enabled without at least one confirmed target"
        }
        require(!annotationEnabled || targets.isNotEmpty()) {
            "annotations cannot be enabled without at least one confirmed target"
        }
        // A list of exactly MAX_TARGETS entries is accepted; one more is rejected.
        require(targets.size <= MAX_TARGETS) {
            "at most $MAX_TARGETS targets may be selected"
        }
        // Duplicates are found by profileId alone, so two profiles differing only in other fields
        // still collide.
        require(targets.map { it.profileId }.distinct().size == targets.size) {
            "target ids are unique within one selection"
        }
        // An empty list yields zero owners and passes.
        require(targets.map { it.ownerDeviceId }.distinct().size <= 1) {
            "all targets of one selection share their owner"
        }
        // Validates that both rolls convert to Long microseconds.
        rollMicros(preRollSeconds, "preRollSeconds")
        rollMicros(postRollSeconds, "postRollSeconds")
    }

    /**
     * Whether detections may actually change the recording.
     *
     * Requires filtering to be enabled and at least one target to be selected.
     */
    val effectiveFiltering: Boolean get() = enabled && targets.isNotEmpty()

    /** Whether unmatched frames/clips are SUPPRESSED (the filter-out path). */
    val suppressesOriginals: Boolean get() = effectiveFiltering && !uploadOriginals

    /** Whether the mp4 itself must be opened for decoding. */
    val requiresProcessing: Boolean get() = (enabled || annotationEnabled) && targets.isNotEmpty()

    /**
     * This conversion runs again on every read; init already made the same call, so reading a
     * constructed selection repeats that check.
     */
    val preRollUs: Long get() = rollMicros(preRollSeconds, "preRollSeconds")
    val postRollUs: Long get() = rollMicros(postRollSeconds, "postRollSeconds")

    companion object {
        const val DEFAULT_ROLL_SECONDS = 3.0
        const val MAX_TARGETS = 16

        // All flags are false and the list is empty, so NONE passes every init check.
        val NONE = TargetSelection()
    }
}
