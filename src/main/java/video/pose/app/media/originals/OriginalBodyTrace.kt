/*
 * Per-put upload measurement: body size, control wait, put duration, outcome.
 */
package video.pose.app.media.originals

data class OriginalBodyTrace(val bytes: Int, val controlWaitMs: Long, val putCallMs: Long, val outcome: String)
