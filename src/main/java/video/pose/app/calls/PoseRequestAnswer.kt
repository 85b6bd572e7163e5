package video.pose.app.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** What answers a pose request while a call holds the source. */
sealed interface PoseRequestAnswer {
  /** Nothing is given up: the call keeps the source. */
  data object None : PoseRequestAnswer

  /** The call is preempted: pose waits, bounded by [boundMs], for the source to be released. */
  class PreemptCall(
    private val done: CompletableDeferred<Boolean>,
    private val boundMs: Long,
  ) : PoseRequestAnswer {
    /**
     * Waits up to [boundMs] for the call's answer. Returns that answer, or `false` when none arrived in time.
     */
    suspend fun awaitRelease(): Boolean = withTimeoutOrNull(boundMs) { done.await() } ?: false
  }
}
