/*
 * Wraps another plan journal: reads pass straight through, and each update runs the caller's block
 * inside a diffing wrapper that records which of this Rider's plan entries the block changed. The
 * recorded keys go to the sink only after the inner update returns, so an update that throws
 * reports nothing. The wrapper overwrites the list on every block run, so the keys reflect the
 * last base snapshot the inner journal passed in.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObjectKey
import video.pose.core.util.AtomicRef

/**
 * Publishes Rider-owned plan objects after the delegated update commits.
 */
class ReplicatingRiderPlanJournal(
    private val inner: RiderPlanJournal,
    private val riderDeviceId: String,
    private val sink: CommittedStateSink,
) : RiderPlanJournal {

    override suspend fun read(): RiderPlanSnapshot = inner.read()

    override suspend fun read(scope: RiderPlanScope): RiderPlanSnapshot =
        inner.read(scope)

    override suspend fun <T : Any?> update(
        block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>,
    ): T {
        // Starts empty and is overwritten by each block run.
        val changed = AtomicRef<List<StateObjectKey>>(emptyList())
        val result = inner.update(diffing(block, changed))
        reportCommitted(sink, changed.get())
        return result
    }

    override suspend fun <T : Any?> update(
        scope: RiderPlanScope,
        block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>,
    ): T {
        val changed = AtomicRef<List<StateObjectKey>>(emptyList())
        val result = inner.update(scope, diffing(block, changed))
        reportCommitted(sink, changed.get())
        return result
    }

    /**
     * Entries removed from the plans map are not reported, since only the outcome's entries are
     * checked.
     */
    private fun <T> diffing(
        block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>,
        changed: AtomicRef<List<StateObjectKey>>,
    ): (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T> = { base ->
        val outcome = block(base)
        // Only this Rider's plans that differ from the base snapshot count as changed.
        changed.set(
            outcome.first.plans
                .filter { (runKey, record) ->
                    record.plan.riderDeviceId == riderDeviceId &&
                        base.plans[runKey] != record
                }
                .map { (runKey, _) ->
                    StateObjectKey(
                        riderDeviceId,
                        "rider_plan",
                        V2StateIds.run(runKey),
                    )
                },
        )
        outcome
    }
}
