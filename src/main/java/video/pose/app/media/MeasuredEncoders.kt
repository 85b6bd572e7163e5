/*
 * Creates encoder sessions only for stream plans with a measured configuration, passing plan, size
 * and that configuration to the injected open function.
 */
package video.pose.app.media

import video.pose.core.media.StreamPlan

class MeasuredEncoders(
    private val plans: CapturePlans,
    private val open: (StreamPlan, Int, Int, EncoderConfiguration) -> VideoEncoderSession,
) : VideoEncoderFactory {
    override fun create(plan: StreamPlan, width: Int, height: Int): VideoEncoderSession {
        val configuration = plans.configurationOf(plan)
            ?: error("capture_plan_not_measured")
        return open(plan, width, height, configuration)
    }
}
