package video.pose.app.media

import android.view.Surface

/**
 * The Surface-owning backend behind the recording encoder: it feeds camera frames into an
 * encoder input Surface and tears that path down again.
 */
interface EncoderSurfaceHost {
    /** Whether Surface frames are upright. */
    val upright: Boolean get() = false

    /** Whether the Surface's frame timestamps are monotonic. */
    val monotonicTimestamps: Boolean get() = false

    /** Timing facts of the Surface's frames; [CameraTimingFacts.NONE] when the backend has none. */
    val timingFacts: CameraTimingFacts get() = CameraTimingFacts.NONE

    /** Receive timing samples beside the video producer. Ignored by default. */
    fun setFrameTimingListener(listener: FrameTimingListener?) {}

    /** Calibration probe value. Ignored by default. */
    fun submitProbe(value: Int) {}

    /**
     * Begin delivering camera frames to [surface] at [width]×[height]. [listener] reports
     * whether the attach succeeded.
     */
    fun attachEncoderSurface(surface: Surface, width: Int, height: Int, listener: EncoderSurfaceListener)

    /**
     * Tear down the Surface path; [onDetached] receives the outcome. [urgent] picks the faster
     * shutdown path.
     */
    fun detachEncoderSurface(urgent: Boolean, onDetached: (DetachOutcome) -> Unit)

    /** Where this backend's frame timestamps come from. */
    val timestampSource: Int

    /** Release a Surface that is no longer attached. */
    fun retireSurface(surface: Surface)

    /**
     * A backend overriding nothing reports frames as not upright, timestamps as non-monotonic and
     * no timing facts, and ignores timing listeners and probes; only attach, detach,
     * timestampSource and retireSurface must be implemented.
     */
    companion object {
        const val PROBE_VALUES = 100
    }
}
