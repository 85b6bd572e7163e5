/*
 * Follows up a writer's hint by reading the hinted key from the state backend and merging a fresh
 * enough copy as a backend snapshot.
 */
package video.pose.app.control

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.core.interval.StateObjectHint
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateRoute

internal class HintFetch(
    private val graph: ControlStateGraph,
    private val writer: String,
    private val hint: StateObjectHint,
) {
    suspend fun invoke() {
        // Only writers known as trusted transport peers are followed up.
        graph.mount.db
            .trustedPeerDao()
            .transportPeer(writer)
            ?: return
        val update = graph.stateBackend.get(hint.key)
        // Stops if the coroutine was cancelled during the backend read, before any merge.
        currentCoroutineContext().ensureActive()
        // Example: a hint at version 5 accepts a backend object at version 5 or 7 but not 4, and a
        // null object or a different key is ignored.
        if (
            update != null &&
            update.key == hint.key &&
            update.version >= hint.version
        ) {
            val delivery =
                StateDelivery(
                    "authenticated-backend",
                    StateRoute.BACKEND_SNAPSHOT,
                )
            graph.replicator.onIncoming(update, delivery)
        }
    }
}
