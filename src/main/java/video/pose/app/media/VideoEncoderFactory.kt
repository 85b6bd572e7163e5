/*
 * Builds a video encoder session for a stream plan and frame size.
 */
package video.pose.app.media

import video.pose.core.media.StreamPlan

fun interface VideoEncoderFactory {
    fun create(plan: StreamPlan, width: Int, height: Int): VideoEncoderSession
}
