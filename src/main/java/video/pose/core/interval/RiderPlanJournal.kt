/*
 * Reads and transforms rider plan snapshots; scoped overloads default to the unscoped calls.
 */
package video.pose.core.interval

interface RiderPlanJournal {
    suspend fun read(): RiderPlanSnapshot

    suspend fun read(scope: RiderPlanScope): RiderPlanSnapshot = read()

    /**
     * The block returns the replacement snapshot paired with a value that update hands back.
     */
    suspend fun <T> update(
        block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>,
    ): T

    suspend fun <T> update(
        scope: RiderPlanScope,
        block: (RiderPlanSnapshot) -> Pair<RiderPlanSnapshot, T>,
    ): T = update(block)
}
