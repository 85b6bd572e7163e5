package video.pose.app.camera

import video.pose.core.interval.RecorderStartPermit

/**
 * Prepares the recorder start named by [RecorderStartPermit], with [prepare]'s
 * `effect` callback supplied by the caller.
 */
public fun interface CaptureStartPreparation {
    /**
     * effect is a plain non-suspending callback, so it cannot await anything itself.
     */
    public suspend fun prepare(permit: RecorderStartPermit, effect: () -> Unit): Boolean
}
