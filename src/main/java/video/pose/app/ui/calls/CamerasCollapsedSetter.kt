/*
 * Wraps the controller's collapsed-cameras setter as a Boolean-taking function, forwarding each
 * value exactly as given.
 */
package video.pose.app.ui.calls

import video.pose.app.calls.CallController

/** Reference to [CallController.setCamerasCollapsed]. */
private class CamerasCollapsedSetter(private val controller: CallController) : (Boolean) -> Unit {
    override fun invoke(collapsed: Boolean) {
        controller.setCamerasCollapsed(collapsed)
    }
}
