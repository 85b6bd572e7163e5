package video.pose.app.command

import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Returns true on success and false on a failure or a throw. The first outcome wins, and completed
 * still runs once even if the caller was cancelled.
 */
suspend fun awaitRtmVoid(
    block: (ResultCallback<Void>) -> Unit,
    completed: () -> Unit = {},
    report: (category: String, detail: String) -> Unit = { _, _ -> },
): Boolean = suspendCancellableCoroutine { continuation ->
    val finished = AtomicBoolean(false)
    val callback = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {
            // The flag turns any later callback into a no-op, including one that arrives after
            // block threw.
            if (finished.compareAndSet(false, true)) {
                completed()
                if (continuation.isActive) {
                    continuation.resume(true)
                }
            }
        }

        override fun onFailure(errorInfo: ErrorInfo?) {
            if (finished.compareAndSet(false, true)) {
                completed()
                if (continuation.isActive) {
                    report("rtm-call-failed", errorInfo?.toString() ?: "unknown")
                    continuation.resume(false)
                }
            }
        }
    }
    try {
        block(callback)
    } catch (exception: Exception) {
        if (finished.compareAndSet(false, true)) {
            completed()
            if (continuation.isActive) {
                report("rtm-call-threw", exception.message ?: exception::class.simpleName ?: "unknown")
                continuation.resume(false)
            }
        }
    }
}
