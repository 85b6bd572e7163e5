/*
 * Builds a coroutine body that passes each viewfinder status the host emits to the controller's
 * previewChanged.
 */
package video.pose.app.camera

import kotlinx.coroutines.CoroutineScope
import video.pose.app.media.Camera2CaptureHost

internal fun viewfinderPreviewCollector(
    host: Camera2CaptureHost,
    controller: CaptureController,
): suspend CoroutineScope.() -> Unit = {
    host.viewfinderStatus.collect(controller::previewChanged)
}
