/*
 * Adapts the companion's capture-start check into a plain function that takes a proof.
 */
package video.pose.app

import video.pose.app.control.IngressPriority
import video.pose.core.interval.IntervalIssuerProof

/** Function adapter for IngressPriority.mayStartCapture. */
private class IngressPriorityMayStart(
    private val receiver: IngressPriority.Companion,
) : (IntervalIssuerProof) -> Boolean {
    /**
     * Delegates unchanged, with no caching or extra checks.
     */
    override fun invoke(proof: IntervalIssuerProof): Boolean =
        receiver.mayStartCapture(proof)
}
