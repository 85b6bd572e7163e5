/*
 * Outcome given to detachEncoderSurface's callback: a nullable result code plus the milliseconds
 * waited.
 */
package video.pose.app.media

data class DetachOutcome(val resultCode: Int?, val waitedMs: Long)
