/*
 * Drains shared comparison requests from the graph and, for each one, repeats the saved
 * comparisons sync replay until it stops reporting more pages.
 */
package video.pose.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield
import video.pose.app.album.SavedComparisonsSync

internal class SharedComparisonWorker(
    private val graph: AppGraph,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each request replays pages until the sync reports no more; failures skip to the next request.
        for (_request in graph.sharedComparisonRequests) {
            do {
                val morePage =
                    try {
                        // A null sync or any pass other than MORE ends the loop for this request.
                        graph.savedComparisonsSync()?.syncReplay(true) ==
                            SavedComparisonsSync.Pass.MORE
                    } catch (e: CancellationException) {
                        // Rethrowing cancellation lets a cancelled coroutine stop the worker
                        // instead of being swallowed as an ordinary failure.
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                // Yielding between pages lets other coroutines run during a long replay.
                if (morePage) yield()
            } while (morePage)
        }
    }
}
