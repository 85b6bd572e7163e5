/*
 * Runs one asset transfer through a fresh TransferEngine, feeding its progress into the holder and
 * the served-byte window. A failure other than cancellation pauses the asset's local replica and
 * logs TRANSFER_PAUSED. Whatever the outcome, the job then leaves core.transfers, triggers a
 * replan and requests a publish.
 */
package video.pose.core.rider

import java.util.concurrent.CancellationException

import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.model.ReplicaState
import video.pose.core.sync.SyncItem
import video.pose.core.transfer.TransferEngine
import video.pose.core.transfer.TransferOutcome

internal suspend fun runTransferJob(
    core: RiderCore,
    item: SyncItem,
    holder: RiderCore.TransferJob,
    transferRun: suspend (TransferEngine, TransferEngine.ProgressListener) -> TransferOutcome,
) {
    try {
        val engine =
            TransferEngine(
                store = core.store,
                storage = core.storage,
                riderId = core.riderId,
                clock = core.clock,
                log = core.log,
                config = core.config.transfer,
            )
        val progressTap =
            TransferEngine.ProgressListener { _, bytesReceived, byteSize, _ ->
                val delta = (bytesReceived - holder.bytesReceived).coerceAtLeast(0L)
                holder.bytesReceived = bytesReceived
                holder.byteSize = byteSize
                if (delta > 0L) {
                    // Recording happens under servedWindowLock, which the finally block releases
                    // even if record throws.
                    core.servedWindowLock.impl.lock()
                    try {
                        core.servedWindow.record(
                            timestampMs =
                                core.clock.nowMillis(),
                            sourceRiderId =
                                holder.cameraId,
                            bytes = delta
                        )
                    } finally {
                        core.servedWindowLock.impl.unlock()
                    }
                }
                core.schedulePublish()
            }
        transferRun(engine, progressTap)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val existing = core.store.replica(item.assetId, core.riderId)
        // Missing, COMPLETE and WAITING_SOURCE replicas keep their state, and any other state
        // becomes PAUSED.
        if (existing != null && existing.state != ReplicaState.COMPLETE && existing.state != ReplicaState.WAITING_SOURCE) {
            core.store.upsertReplica(
                existing.copy(
                    state = ReplicaState.PAUSED,
                    updatedAtMs = core.clock.nowMillis(),
                ),
            )
        }
        core.log.log(
            EventType.TRANSFER_PAUSED,
            sourceRiderId = item.cameraId,
            assetId = item.assetId,
            fields = kv("reason" to (e.message ?: e::class.simpleName)),
        )
    } finally {
        // This runs on success, failure and cancellation, so a finished job always frees its
        // assetId slot before replanning.
        core.transfers.remove(item.assetId)
        core.replan()
        core.schedulePublish()
    }
}
