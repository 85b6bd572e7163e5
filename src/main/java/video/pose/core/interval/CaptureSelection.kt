package video.pose.core.interval

import video.pose.core.media.StreamPlan

/**
 * What the settings asked for and the stream plan that was actually chosen.
 *
 * Its one invariant: a plan may drop sound the settings asked for, it may not record sound the
 * settings declined.
 */
class CaptureSelection(val settings: CameraSettings, val plan: StreamPlan) {
    /**
     * Throws IllegalArgumentException only when the plan records sound the settings declined;
     * dropping requested sound passes and shows as soundWithheld.
     */
    init {
        require(!(plan.audioEnabled && !settings.audioEnabled)) {
            "the plan records no sound the settings do not ask for"
        }
    }

    /** True when the settings asked for sound but the plan records none. */
    val soundWithheld: Boolean
        get() = settings.audioEnabled && !plan.audioEnabled
}
