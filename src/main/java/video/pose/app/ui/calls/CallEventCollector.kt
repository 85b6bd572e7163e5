package video.pose.app.ui.calls

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.calls.CallController
import video.pose.app.calls.CallEvent

/**
 * Call events → side effects: toasts, opening the video door, and the
 * camera prompt.
 */
internal class CallEventCollector(
    private val context: Context,
    private val watch: CallWatchHost,
    private val controller: CallController,
    private val onCameraWanted: (Boolean) -> Unit,
) : FlowCollector<CallEvent> {
    /**
     * Each event kind is tested separately, and kinds other than these three are ignored.
     */
    override suspend fun emit(value: CallEvent) {
        if (value is CallEvent.Toast) {
            Toast.makeText(context, toastText(value.key), Toast.LENGTH_SHORT).show()
        }
        // The video door only opens while the watch is available or presenting,
        // and only if the controller still holds the request.
        if (value is CallEvent.PresentVideo && (watch.available || watch.presenting) && controller.takePresentVideo()) {
            // Because && short-circuits, takePresentVideo() is not called while the watch is
            // neither available nor presenting.
            watch.openVideoDoor()
        }
        // The onJoin flag is passed to the callback unchanged.
        if (value is CallEvent.CameraWanted) onCameraWanted(value.onJoin)
    }
}
