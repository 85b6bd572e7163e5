/*
 * Suspends until the held job finishes, rethrowing its exception if it failed.
 */
package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class RunPostersAwaitAction(private val job: Deferred<Unit>) {
    internal suspend operator fun invoke(scope: CoroutineScope) {
        job.await()
    }
}
