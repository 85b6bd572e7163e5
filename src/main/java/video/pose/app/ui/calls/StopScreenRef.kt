/*
 * Wraps the controller's stop-screen call as a no-argument function that forwards each invocation.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Reference to [CallController.stopScreen]. */
private class StopScreenRef(private val controller: CallController) : () -> Unit {
    override fun invoke() {
        controller.stopScreen()
    }
}
