package video.pose.app.chat.files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Sweeps the owner's files on every reconcile signal; failures are ignored.
internal class ChatFileReconcileCollector(
    private val scope: CoroutineScope,
    private val controller: ChatFileController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Failures are swallowed so one failed sweep doesn't end collection, and the next signal
        // sweeps again.
        runCatching { controller.sweeper.sweep(controller.owner) }
    }
}
