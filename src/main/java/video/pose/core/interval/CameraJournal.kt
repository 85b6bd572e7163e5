/*
 * Reads camera snapshots and updates them through a block that returns the new snapshot and a
 * result; the scoped overloads default to ignoring the scope.
 */
package video.pose.core.interval

interface CameraJournal {
    suspend fun read(): CameraSnapshot
    suspend fun read(scope: CameraJournalScope): CameraSnapshot = read()

    suspend fun <T> update(
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
    ): T

    suspend fun <T> update(
        scope: CameraJournalScope,
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
    ): T = update(block)
}
