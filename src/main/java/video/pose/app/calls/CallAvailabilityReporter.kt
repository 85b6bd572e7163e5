package video.pose.app.calls

import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Reports whether a Pose is recording, so a caller can be told "not now".
 *
 * One report per distinct state (the reason string, or null when the block lifts), sent
 * best-effort with bounded backoff. Every retry of a state reuses that state's request id.
 *
 * Bounds: attempts are finite (retry delays plus the first send) and the job lives only with the
 * collector scope.
 */
class CallAvailabilityReporter(
    private val scope: CoroutineScope,
    private val send: suspend (requestId: String, reason: String?) -> Boolean,
    private val retryDelaysMs: List<Long> = listOf(2_000, 10_000, 30_000),
    private val requestId: () -> String = { newRequestId() },
) {
    fun observe(blocks: Flow<PoseBlock?>): Job = scope.launch {
        // Only null versus non-null matters, so a change of block while recording sends nothing
        // new.
        blocks.map { it != null }
            .distinctUntilChanged()
            .collectLatest { recording ->
                val reason = if (recording) "pose_recording" else null
                // Derived BEFORE the first send: every retry of THIS state carries the same id.
                val state = requestId()
                // A thrown send counts as a failed attempt, the same as false.
                if (runCatching { send(state, reason) }.getOrDefault(false)) return@collectLatest
                // A new state cancels this loop through collectLatest; by default at most four
                // sends over 42 s, then the state is dropped.
                for (delayMs in retryDelaysMs) {
                    delay(delayMs)
                    if (runCatching { send(state, reason) }.getOrDefault(false)) return@collectLatest
                }
            }
    }

    companion object {
        private val random = SecureRandom()

        fun newRequestId(): String {
            // 16 random bytes encode to 22 URL-safe characters, padding stripped.
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
