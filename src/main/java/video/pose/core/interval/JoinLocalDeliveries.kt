package video.pose.core.interval

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/**
 * Waits for every per-route delivery, then completes [localDone].
 */
class JoinLocalDeliveries(
  private val locals: ArrayList<Job>,
  private val localDone: CompletableDeferred<Unit>,
) {
  suspend fun run() {
    // Waits for failed and cancelled jobs too; an empty list returns immediately.
    locals.joinAll()
    // This has no effect if localDone is already completed.
    localDone.complete(Unit)
  }
}
