package video.pose.app.media.proof

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the spike through [start] and waits up to [timeoutMs] for the failure
 * reason it reports (null when the start succeeded); a timeout answers
 * `start_timeout`.
 */
internal suspend fun awaitSpikeStart(
    start: (((String?) -> Unit) -> Unit),
    timeoutMs: Long,
): String? {
    // Boxes the reported reason so a successful start (null) stays apart from a timeout.
    class Answer(val failure: String?)

    val answer =
        withTimeoutOrNull(timeoutMs) {
            /**
             * A timeout cancels only this wait; start keeps running, and its late answer is
             * dropped.
             */
            suspendCancellableCoroutine<Answer> { continuation ->
                start { failure ->
                    // Skip an answer that arrives once the wait has already ended.
                    if (continuation.isActive) {
                        continuation.resume(Answer(failure))
                    }
                }
            }
        }
    // Only a timeout gives a null answer; a successful start returns answer.failure, which is
    // null.
    return if (answer == null) "start_timeout" else answer.failure
}
