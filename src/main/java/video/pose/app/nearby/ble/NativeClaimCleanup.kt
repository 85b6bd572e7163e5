package video.pose.app.nearby.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

/** Join the claim's refresh work, cancel its deadline and stop its native, recording the outcome. */
internal suspend fun CoroutineScope.finishNativeClaim(
    owner: ProductionBleSessionOwner,
    claim: ProductionBleSessionOwner.NativeClaim,
) {
    // Joined, not just cancelled, so no refresh work is still running when the native is stopped.
    claim.refresh?.cancelAndJoin()
    claim.refreshDeadline?.cancel()
    // A throwing stop counts as unconfirmed; with no native, the result is unconfirmed only if the
    // factory was attempted.
    claim.cleanup = claim.native?.let { runCatching { it.stop() }.getOrDefault(ApplicationCleanupResult.unconfirmed()) }
        ?: if (claim.factoryAttempted) ApplicationCleanupResult.unconfirmed() else ApplicationCleanupResult.neverAcquired()
    if (!claim.cleanup.isReleased) owner.cleanupFailure = "native_cleanup_unconfirmed"
}
