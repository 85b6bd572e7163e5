/*
 * Turns camera settings into a stream plan: the microphone-aware overload delegates to the
 * receiver-aware one, which by default ignores receivers and calls the single-argument planFor.
 */
package video.pose.core.interval

import video.pose.core.media.ReceiverCapabilities
import video.pose.core.media.StreamPlan

public interface StreamPlanner {
    public fun planFor(settings: CameraSettings): StreamPlan?
    public fun audioRequested(settings: CameraSettings): Boolean = settings.audioEnabled
    public fun planFor(settings: CameraSettings, receivers: List<ReceiverCapabilities>): StreamPlan? = planFor(settings)
    /** Drops audio from the plan when microphone access is not granted. */
    public fun planFor(settings: CameraSettings, receivers: List<ReceiverCapabilities>, microphone: Boolean): StreamPlan? {
        val plan = planFor(settings, receivers) ?: return null
        // Copies only when audio was planned and the microphone is off; otherwise the same plan is
        // returned.
        return if (microphone || !plan.audioEnabled) plan else plan.copy(audioEnabled = false)
    }
}
