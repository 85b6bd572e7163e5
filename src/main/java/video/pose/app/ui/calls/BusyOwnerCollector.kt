/*
 * Copies the owner of each screen-busy call event into a Compose state; any other event leaves the
 * stored owner unchanged.
 */
package video.pose.app.ui.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.calls.CallEvent

/** Records the owner named by a screen-busy event. */
private class BusyOwnerCollector(private val busyOwner: MutableState<String>) : FlowCollector<CallEvent> {
    override suspend fun emit(value: CallEvent) {
        if (value is CallEvent.ScreenBusy) busyOwner.value = value.owner
    }
}
