/*
 * Skips null sessions; otherwise reconciles presence, then passes the controller's current
 * session, if any, to sendRoster.
 */
package video.pose.app.calls

import kotlinx.coroutines.flow.FlowCollector

internal class SessionCollector(
    private val controller: CallController,
) : FlowCollector<CallSession?> {
    override suspend fun emit(value: CallSession?) {
        value ?: return
        controller.reconcilePresent(value)
        controller._session.value?.let { controller.sendRoster(it) }
    }
}
