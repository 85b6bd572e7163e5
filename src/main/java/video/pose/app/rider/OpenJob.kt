/*
 * Resolves the camera and revision to open, records them in intent and starts attempt, reporting
 * failures only while mine is still the current generation.
 */
package video.pose.app.rider

import java.util.concurrent.CancellationException
import video.pose.app.ui.t

internal suspend fun RiderPreview.openJob(cameraId: String?, mine: Long) {
    try {
        // Resolve the target once, then connect.
        val context = if (cameraId == null) ports.context() else ports.contextFor(cameraId)
        if (context == null) {
            failed(
                mine,
                t("Choose a paired camera phone first.", "请先选择已配对的相机手机。"),
            )
            return
        }
        val (camera, revision) = context
        if (mine != generation) return
        // The session floor never drops below the one already recorded
        // for this camera.
        val floor = revisions[camera]
        // Example: revision 3 with a recorded floor of 5 gives intent (camera, 5), and with no
        // recorded floor the floor is 0.
        intent = camera to maxOf(revision, floor ?: 0L)
        attempt(mine, camera, intent!!.second)
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        // A stale generation drops the error without touching state.
        if (mine == generation) {
            failed(mine, RiderPreview.CANT_CONNECT, retryable = true)
        }
    }
}
