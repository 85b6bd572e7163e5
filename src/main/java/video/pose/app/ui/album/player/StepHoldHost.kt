/*
 * Bundles playback callbacks for stepping; presented defaults to the position getter.
 */
package video.pose.app.ui.album.player

class StepHoldHost(
    val position: () -> Long,
    val fps: () -> Float,
    val window: () -> LongRange,
    val busy: () -> Boolean,
    val seekTo: (Long) -> Unit,
    val presented: () -> Long = position,
)
