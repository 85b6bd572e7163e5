package video.pose.app.ui

import androidx.compose.runtime.State
import video.pose.app.camera.CaptureController
import video.pose.app.ui.home.RecordMode

/**
 * Hands the local facing grant to the capture controller: a grant for [session] on the
 * local page, otherwise a null grant. No-op without a controller.
 */
internal fun grantPageFacing(
    controller: CaptureController?,
    mode: RecordMode,
    session: String?,
    facingDelegate: State<String>,
) {
    if (controller == null) {
        return
    }
    // Outside local mode, or with no session, the controller is still called, with a null grant
    // rather than being skipped.
    val facing = if (mode == RecordMode.LOCAL && session != null) {
        // Only the exact string "front" counts as front-facing; any other value counts as not
        // front.
        CaptureController.LocalFacingGrant(session, facingDelegate.value == "front")
    } else {
        null
    }
    controller.grantLocalFacing(facing)
}
