/*
 * Wraps the controller's online setter as a Boolean-taking function, passing each online flag
 * straight through.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Reference to [CallController.setOnline]. */
private class WatchOnlineSetter(private val controller: CallController) : (Boolean) -> Unit {
    override fun invoke(online: Boolean) {
        controller.setOnline(online)
    }
}
