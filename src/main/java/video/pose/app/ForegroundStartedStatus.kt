package video.pose.app

import video.pose.app.camera.CaptureController
import video.pose.app.media.originals.OriginalsMount

/**
 * Attaches the foreground camera for the freshly foregrounded process via
 * [AppGraph.attachForegroundCamera].
 */
internal class ForegroundStartedStatus(
    private val graph: AppGraph,
    private val token: Any,
    private val mount: OriginalsMount,
    private val owner: CaptureController,
) {
    suspend operator fun invoke() {
        // Only delegates, passing the token as given with no checks.
        graph.attachForegroundCamera(token, mount, owner)
    }
}
