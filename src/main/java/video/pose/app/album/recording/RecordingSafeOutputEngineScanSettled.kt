/*
 * Turns one page of settled camera-journal rows for this engine's camera into PREPARING, ACTIVE
 * safe-output jobs. For each row it snapshots the source and skips rows with no snapshot, rows
 * whose retained encoding does not read back as Current, and rows whose camera differs from the
 * owner. Each remaining row is inserted as a job and checked against whatever is stored under its
 * output id, inside one transaction. The pass lock keeps scans from overlapping, and the finally
 * block releases it on every exit.
 */
package video.pose.app.album.recording

import androidx.room.withTransaction

// Returns the last row's session and run as the cursor for the next page,
// or null when the engine is blocked or another pass holds the lock.
internal suspend fun RecordingSafeOutputEngine.scanSettled(
    limit: Int,
    afterSession: String?,
    afterRun: String?,
): Pair<String, String>? {
    // A limit outside 1..16 throws IllegalArgumentException before the lock is taken.
    require(limit in 1..16)
    if (blocked()) return null
    if (!pass.tryLock()) return null
    return try {
        val cameraJournal = db.cameraJournalDao()
        val rows =
            cameraJournal.settledOutputPage(owner, afterSession.orEmpty(), afterRun.orEmpty(), limit)
        for (row in rows) {
            // Blocking mid-page returns null, so the caller gets no cursor, and jobs already
            // inserted on this page stay committed.
            if (blocked()) return null
            val source =
                sources.snapshot(row.sessionId, row.runId) ?: continue
            if (RecordingOutputWire.readRetainedSource(source.encode()) !is RecordingSourceRecovery.Current) {
                continue
            }
            if (source.key.cameraId != owner) continue
            val outputId = RecordingOutputWire.outputId(source)
            val fresh =
                RecordingSafeOutputJobRow(
                    owner = owner,
                    outputId = outputId,
                    streamId = RecordingOutputWire.streamId(source),
                    riderId = source.key.riderId,
                    sessionId = source.key.sessionId,
                    runId = source.key.runId,
                    cameraId = owner,
                    sourceDigest = source.digest(),
                    sourceJson = source.encode(),
                    attempt = 0,
                    stage = "PREPARING",
                    status = "ACTIVE",
                    permitJson = null,
                    inventoryJson = null,
                    proofJson = null,
                    publicationJson = null,
                    failure = null,
                    createdAtMs = now(),
                    changedAtMs = now(),
                )
            db.withTransaction {
                dao.insert(fresh)
                // Rereading after the insert compares the stored job, not the fresh one, against
                // this source.
                val held = checkNotNull(dao.job(owner, outputId))
                // An existing job under the same id must describe the same source.
                if (
                    held.sourceJson != fresh.sourceJson ||
                        held.sourceDigest != fresh.sourceDigest ||
                        held.streamId != fresh.streamId
                ) {
                    // The throw rolls back this row's transaction and ends the page with the
                    // exception.
                    throw IllegalStateException("safe_identity_collision")
                }
            }
        }
        // An empty page also yields null, the same as a blocked scan.
        rows.lastOrNull()?.let { it.sessionId to it.runId }
    } finally {
        pass.unlock()
    }
}
