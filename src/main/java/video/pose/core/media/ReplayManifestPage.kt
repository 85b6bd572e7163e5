/*
 * Carries one page of a replay manifest for a playback target, with its segments, their bounds and
 * an optional next value. A secondary constructor and the run accessor let callers treat the
 * target as a run directly.
 */
package video.pose.core.media

import video.pose.core.interval.IntervalStatus

data class ReplayManifestPage(
    val target: PlaybackTarget,
    val coverageVersion: Long,
    val status: IntervalStatus,
    val mediaState: ReplayMediaState,
    val truncation: ReplayTruncation?,
    val urlTtlMs: Long,
    val next: String?,
    val segments: List<ReplaySegment>,
    val reason: String? = null,
    /** Defaults to playing each segment over its own interval. */
    val bounds: List<ReplayBound> = segments.map {
        /**
         * Each default bound copies its segment's ordinal, stream id and interval, so bounds match
         * segments one to one.
         */
        ReplayBound(it.ordinal, it.streamId, ReplayDisposition.PLAY, it.fromUs, it.toUs, false, ReplayTiming.ASSURED)
    },
    val sources: ReplaySourceGroup? = null,
) {
    // Wraps the run in PlaybackTarget.Run, and this form always leaves sources null.
    constructor(
        run: ReplayRun,
        coverageVersion: Long,
        status: IntervalStatus,
        mediaState: ReplayMediaState,
        truncation: ReplayTruncation?,
        urlTtlMs: Long,
        next: String?,
        segments: List<ReplaySegment>,
        reason: String? = null,
        bounds: List<ReplayBound> = segments.map {
            ReplayBound(it.ordinal, it.streamId, ReplayDisposition.PLAY, it.fromUs, it.toUs, false, ReplayTiming.ASSURED)
        },
    ) : this(PlaybackTarget.Run(run), coverageVersion, status, mediaState, truncation, urlTtlMs, next, segments, reason, bounds)

    // Throws IllegalArgumentException for any target other than a run.
    val run: ReplayRun
        get() = requireNotNull((target as? PlaybackTarget.Run)?.run) { "preview is not a run" }
}
