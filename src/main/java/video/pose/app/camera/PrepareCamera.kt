package video.pose.app.camera

import video.pose.app.media.Camera2CaptureHost
import video.pose.core.media.StreamPlan

/** Reports null when the camera is ready, otherwise the reason preparation failed. */
private suspend fun prepareCamera(
    plan: StreamPlan,
    host: Camera2CaptureHost,
    ready: (String?) -> Unit,
) {
    val spec = plan.spec
    val prepared = host.prepare(spec.width, spec.height, spec.fps)
    // Once prepare returns, ready is called once; any result other than Ready becomes a failure
    // message.
    ready(
        when (prepared) {
            is Camera2CaptureHost.PrepareResult.Ready -> null
            else -> "camera preparation failed:$prepared"
        },
    )
}
