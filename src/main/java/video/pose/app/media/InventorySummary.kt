/*
 * Resumes an inventory walk from per-camera recovery cursors and restores the counts it carried
 * from earlier runs, then runs an Inventory from that point. In one database transaction it stores
 * the new position, the carried counts and the unread flag, ages and prunes sweep cursors after a
 * complete cycle, and sets or clears a sweep cursor for each abandoned stream. It returns a
 * Summary that joins the inventory results with the staged-recovery and writing-stream data
 * already held in the critical input.
 */
package video.pose.app.media

import androidx.room.withTransaction

/**
 * Resumes the inventory walk from its stored cursor, then stores the cursors
 * and sweep state in one transaction.
 */
internal suspend fun MediaStartupReconciler.inventorySummary(
    critical: MediaStartupReconciler.Critical,
): MediaStartupReconciler.Summary {
    val camera = critical.cameraId
    val inventoryKey = camera + "#inventory"
    // A missing cursor and a stored 0 both mean the walk starts at the beginning.
    val resumeAt = dao.recoveryCursor(inventoryKey)?.stagedAfterOrdinal ?: 0L
    val unindexedAtStart: Long
    val rowlessAtStart: Long
    val startedMidCycle: Boolean
    // On a fresh start the stored counts and unread flag are not read, so leftovers from an
    // earlier cycle never carry into a new one.
    if (resumeAt == 0L) {
        unindexedAtStart = 0
        rowlessAtStart = 0
        startedMidCycle = false
    } else {
        unindexedAtStart = dao.recoveryCursor(camera + "#inventory.unindexed")
            ?.stagedAfterOrdinal ?: 0
        rowlessAtStart = dao.recoveryCursor(camera + "#inventory.rowless")
            ?.stagedAfterOrdinal ?: 0
        // The unread flag is stored as 1 or 0, and any nonzero value counts as set.
        startedMidCycle = (dao.recoveryCursor(camera + "#inventory.unread")
            ?.stagedAfterOrdinal ?: 0L) != 0L
    }
    val inventory = Inventory(
        cameraId = camera,
        writingStreamIds = critical.writingStreamIds,
        resumeAt = resumeAt,
        unindexedCount = unindexedAtStart.toInt(),
        rowlessCount = rowlessAtStart.toInt(),
        unreadBefore = startedMidCycle,
    )
    inventory.run()
    // Entries examined in this run; for example, a limit of 500 with 120 left gives 380.
    val budgetUsed = limits.maxInventoryEntries - inventory.budgetLeft
    // A cycle is complete only when the walk reached its end and left nothing unread.
    val completeCycle = inventory.cycleEnded && !inventory.unread
    trace(
        "rcInventory resumeAt=$resumeAt passed=${inventory.passedCount} " +
            "examined=$budgetUsed files=${inventory.filesExamined} " +
            "dirs=${inventory.dirsListed} queries=${inventory.queries} " +
            "cycleEnded=${inventory.cycleEnded}",
    )
    db.withTransaction {
        // A fresh walk that found nothing to carry over leaves the stored cursors untouched.
        if (!(inventory.next == resumeAt && resumeAt == 0L && !inventory.unread)) {
            dao.putRecoveryCursor(
                MediaRecoveryCursorRow(inventoryKey, inventory.next),
            )
            // Once the cycle ends, both counts are stored as 0 so the next cycle counts from zero.
            dao.putRecoveryCursor(
                MediaRecoveryCursorRow(
                    camera + "#inventory.unindexed",
                    if (inventory.cycleEnded) 0 else inventory.unindexedCount.toLong(),
                ),
            )
            dao.putRecoveryCursor(
                MediaRecoveryCursorRow(
                    camera + "#inventory.rowless",
                    if (inventory.cycleEnded) 0 else inventory.rowlessCount.toLong(),
                ),
            )
            dao.putRecoveryCursor(
                MediaRecoveryCursorRow(
                    camera + "#inventory.unread",
                    if (!inventory.cycleEnded && inventory.unread) 1L else 0L,
                ),
            )
        }
        // Sweep cursors are aged and pruned only after a complete cycle.
        if (completeCycle) {
            dao.ageRecoveryCursors(camera + "#inventory.sweep:")
            dao.deleteRecoveryCursors(camera + "#inventory.sweep:", atLeast = 3)
        }
        for (abandonedStreamId in critical.abandonedStreamIds) {
            // A stream's sweep cursor is deleted only when a walk that began fresh completed a
            // full cycle in this run; otherwise it is stored as 1.
            if (resumeAt == 0L && completeCycle) {
                dao.deleteRecoveryCursor(camera + "#inventory.sweep:" + abandonedStreamId)
            } else {
                dao.putRecoveryCursor(
                    MediaRecoveryCursorRow(
                        camera + "#inventory.sweep:" + abandonedStreamId,
                        1,
                    ),
                )
            }
        }
    }
    trace("rcCommitted")
    val staged = critical.staged
    return MediaStartupReconciler.Summary(
        abandonedStreamIds = critical.abandonedStreamIds,
        deletedTempFileCount = inventory.deletedTemps,
        retainedUnindexedRelativePaths = inventory.unindexed.sorted(),
        retainedRowlessStreamDirs = inventory.rowless.sorted(),
        retainedUnindexedCount = inventory.unindexedCount,
        retainedRowlessDirectoryCount = inventory.rowlessCount,
        protectedTempFileCount = inventory.protectedTemps,
        recoveredStagedCount = staged.recoveredCount,
        recoveredStagedAssetIds = staged.recovered,
        stagedSourceIssueCount = staged.issueCount,
        stagedSourceIssues = staged.issues,
        stagedRecoveryTruncated = staged.truncated,
        writingStreamsTruncated = critical.writingStreamsTruncated,
        inventoryTruncated = inventory.truncated,
        inventoryResumedAt = resumeAt,
        inventoryNextAt = inventory.next,
    )
}
