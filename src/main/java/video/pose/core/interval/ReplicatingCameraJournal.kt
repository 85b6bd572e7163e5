/*
 * Wraps a camera journal so reads pass straight through, while each update runs its block inside a
 * wrapper that diffs the before and after snapshots into changed state keys. Those keys go to the
 * sink once the inner update returns.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObjectKey
import video.pose.core.util.AtomicRef

/**
 * A [CameraJournal] decorator that notifies a [CommittedStateSink] of the
 * committed states changed by every successful write transaction.
 */
class ReplicatingCameraJournal(
    private val inner: CameraJournal,
    private val cameraId: String,
    private val sink: CommittedStateSink,
) : CameraJournal {
    override suspend fun read(): CameraSnapshot = inner.read()

    override suspend fun read(scope: CameraJournalScope): CameraSnapshot =
        inner.read(scope)

    override suspend fun <T> update(
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
    ): T {
        // Holds the keys from the latest run of the block; each run overwrites it, so if the inner
        // journal calls the block more than once, only the final diff is reported.
        val changed = AtomicRef<List<StateObjectKey>>(emptyList())
        val value = inner.update(diffing(block, changed))
        // Reached only when the inner update returns normally; if it throws, the sink is not told
        // anything.
        reportCommitted(sink, changed.get())
        return value
    }

    override suspend fun <T> update(
        scope: CameraJournalScope,
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
    ): T {
        val changed = AtomicRef<List<StateObjectKey>>(emptyList())
        val value = inner.update(scope, diffing(block, changed))
        reportCommitted(sink, changed.get())
        return value
    }

    private fun <T> diffing(
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
        changed: AtomicRef<List<StateObjectKey>>,
    ): (CameraSnapshot) -> Pair<CameraSnapshot, T> =
        { before ->
            val outcome = block(before)
            changed.set(CameraStateKeys.changed(cameraId, before, outcome.first))
            outcome
        }
}
