/*
 * Sends a read receipt up to `through` at once when the read gate accepts it, and otherwise leaves
 * at most one delayed send pending on the chat scope. The admission callback is checked again
 * after every suspension, since it may change while waiting.
 */
package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Send the receipt now, or schedule that post. */
internal class ReportReadNow(
    private val admitted: () -> Boolean,
    private val graph: ChatGraph,
    private val through: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!admitted()) return
        val group = graph.selectedGroup() ?: return
        // Checked again because selectedGroup may suspend, and admission can be withdrawn in the
        // meantime.
        if (!admitted()) return
        graph.adoptReceiptsGroup(group)
        val clock = graph.clock()
        val posted = graph.readGate.offer(clock, through)
        if (posted == null) {
            val due = graph.readGate.dueInMs(clock) ?: return
            val active = graph.trailingRead
            if (active != null && active.isActive) {
                // Keep the pending post unless its admission has been withdrawn.
                if (graph.trailingReadAdmission?.invoke() == false) {
                    graph.trailingRead?.cancel()
                } else {
                    return
                }
            }
            // Stored so that a later call can tell whether this pending post is still admitted.
            graph.trailingReadAdmission = admitted
            graph.trailingRead =
                graph.chatScope.launch {
                    delay(due)
                    // After the delay, the post also needs the talk to be visible and read sharing
                    // to be on; due then returns what to send, or null.
                    if (
                        admitted() &&
                        graph.talkVisibleNow() &&
                        graph.shareRead.value == true
                    ) {
                        graph.readGate.due(graph.clock())?.let { saved ->
                            graph.sendRead(group, saved)
                        }
                    }
                }
        } else if (admitted()) {
            graph.sendRead(group, posted)
        } else {
            graph.readGate.failed()
        }
    }
}
