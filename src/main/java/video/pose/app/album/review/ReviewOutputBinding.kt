/*
 * Ties a replay run, composition and coverage version to a review channel and video key.
 */
package video.pose.app.album.review

import video.pose.core.media.ReplayRun

class ReviewOutputBinding
/**
 * Because the constructor is internal, only code in this module can create a binding.
 */
internal constructor(
    val scope: ReviewChannelScope,
    val key: ReviewVideoKey,
    val target: ReplayRun,
    val compositionId: String,
    val coverageVersion: Long,
    internal val outputToken: String
)
