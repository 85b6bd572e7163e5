package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Reference to [CallController.openCallScreen] with its default argument. */
private class OpenCallScreenRef(private val controller: CallController) : () -> Unit {
    override fun invoke() {
        // No argument is passed, so openCallScreen uses its default.
        controller.openCallScreen()
    }
}
