/*
 * Loads one batch of dirty rows for a journal owner at the current wall time.
 */
package video.pose.app.album

import kotlin.jvm.internal.Ref

internal suspend fun ClipMetadataSync.pushBatch(
  journalOwner: String,
  after: ClipMetadataSyncRow?,
): List<ClipMetadataSyncRow> {
  val rowAfter = after

  return if (rowAfter == null) {
    dao.dirty(journalOwner, wallMs(), ClipMetadataSync.BATCH)
  } else {
    // Given a previous row, its session, run and item are passed to choose the next batch.
    dao.dirtyAfter(
      journalOwner,
      wallMs(),
      rowAfter.sessionId,
      rowAfter.runId,
      rowAfter.item,
      ClipMetadataSync.BATCH,
    )
  }
}
