/*
 * Marks each removed choice's capability as unsupported in the plans' store, with the reason cut
 * to at most 160 characters.
 */
package video.pose.app.media

import kotlinx.coroutines.CoroutineScope
import video.pose.core.media.CapabilityStatus

internal class RejectAction(
    private val plans: CapturePlans,
    private val removed: List<CapturePlans.Choice>,
    private val reason: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        removed.forEach {
            // A failing write is swallowed, so the remaining choices are still marked.
            runCatching {
                plans.store.put(
                    it.capability.copy(
                        status = CapabilityStatus.UNSUPPORTED,
                        reason = reason.take(160),
                    ),
                )
            }
        }
    }
}
