package video.pose.app.album

import video.pose.core.target.TargetObservation

/**
 * Converts clip-local observation timestamps into stream PTS.
 * Returns null when the observation starts outside the clip.
 */
internal fun ClipPlaybackSource.observed(observation: TargetObservation): TargetObservation? {
    // Only the start is range-checked. An observation may start at zero and run past the clip, but
    // not start at or after durationUs.
    if (observation.timeUs < 0 || observation.timeUs >= durationUs) return null
    val sourceStart = sourcePtsUs(observation.timeUs) ?: (startUs + observation.timeUs)
    // The fallback caps the end at the clip's duration.
    val sourceEnd = sourcePtsUs(observation.endUs) ?: (startUs + observation.endUs.coerceAtMost(durationUs))
    // Keeps the range non-empty, e.g. start 5000 gives an end of at least 5001.
    return observation.copy(
        timeUs = sourceStart,
        endUs = sourceEnd.coerceAtLeast(sourceStart + 1),
    )
}
