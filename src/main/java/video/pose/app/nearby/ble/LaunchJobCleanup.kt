/*
 * Tears an entry down in order: it cancels the scope job, closes the session and link, records a
 * cleanup result, waits for the job, then flags failure and notifies listeners.
 */
package video.pose.app.nearby.ble

import kotlinx.coroutines.Job

/** Closes the entry's session and link, records the cleanup result and reports the detached link. */
internal suspend fun ProductionBleSessionOwner.cleanupEntry(
    entry: ProductionBleSessionOwner.Entry,
) {
    entry.scope?.coroutineContext?.get(Job)?.cancel()
    runCatching { entry.session?.close() }
    // Prefers the bound link's own result, then the result of closing the raw link (a throw
    // becomes unconfirmed), then absent if a connect was tried, else never acquired.
    entry.cleanup =
        entry.bound?.let {
            runCatching { it.close() }
            it.cleanupResult
        } ?: entry.raw?.let { link ->
            runCatching { entry.native.closeLink(link) }
                .getOrElse { ApplicationCleanupResult.unconfirmed() }
        } ?: if (entry.connectAttempted) {
            entry.absent
        } else {
            ApplicationCleanupResult.neverAcquired()
        }
    entry.scope?.coroutineContext?.get(Job)?.join()
    // Sets, but never clears, the owner-wide failure flag.
    if (!entry.cleanup.isReleased) cleanupFailure = "ble_link_cleanup_unconfirmed"
    if (entry.attached) {
        runCatching {
            onLink(
                ProductionBleSessionOwner.LinkEvent(
                    entry.authority!!.peerDeviceId,
                    false,
                    entry.cleanup,
                )
            )
        }
    }
}
