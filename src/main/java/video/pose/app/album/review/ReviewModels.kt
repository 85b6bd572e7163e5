/*
 * Validates review owner ids and builds replay targets from an owner and a video key.
 */
package video.pose.app.album.review

import video.pose.core.interval.RunKey
import video.pose.core.media.ReplayRun

/**
 * Equals 2^53 − 1, the largest integer a double represents exactly.
 */
internal const val MAX_REVIEW_INTEGER = 0x1F_FFFF_FFFF_FFFFL

internal fun reviewTarget(owner: String, key: ReviewVideoKey): ReplayRun {
    require(reviewId(owner))
    return ReplayRun(owner, RunKey(key.run.sessionId, key.run.runId))
}

/** Non-blank, at most 512 UTF-8 bytes, and free of unpaired surrogates. */
internal fun reviewId(value: String): Boolean {
    if (value.isBlank() || value.toByteArray(Charsets.UTF_8).size > 512) return false
    var i = 0
    while (i < value.length) {
        val c = value[i++]
        // A high surrogate must be directly followed by a low one; a low surrogate reached here is
        // unpaired.
        if (c.isHighSurrogate()) {
            if (i == value.length || !value[i++].isLowSurrogate()) return false
        } else if (c.isLowSurrogate()) {
            return false
        }
    }
    return true
}

/**
 * The JVM name is changed because the extension would otherwise clash with the top-level
 * reviewId(String).
 */
@JvmName("isReviewId")
internal fun String.reviewId(): Boolean = reviewId(this)
