package video.pose.app.album

import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.CancellationException
import video.pose.app.album.MomentDrawing.DrawEdit
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/**
 * Guarded drawing and deletion of run-anchored marks: each write is sent once, followed by a
 * sync pass, and its outcome is then confirmed against the stored row.
 */
class RunMarksSync(
    private val db: PoseV2Database,
    private val owner: String,
    /**
     * Supplies the currently active principal. It is checked inside the `db.withTransaction`
     * block of every guarded write, so a principal change since the send yields UNKNOWN.
     */
    private val currentPrincipal: () -> SpeechPrincipal,
) {
    companion object {}

    enum class Pass { UNREACHABLE, DONE, MORE }

    suspend fun drawIf(
        key: RunKey,
        id: String,
        drawing: MarkDrawing?,
        expectedRevision: Long,
    ): MomentDrawing.DrawEdit {
        val encoded = drawing?.encode()
        // A drawing whose encoding does not decode again is rejected before sending.
        if (drawing != null && MarkDrawing.decode(encoded) == null) return DrawEdit.FAILED
        // For a cleared drawing, decoding an undecodable stored value also gives null, so the
        // stored drawing must itself be null to count as landed.
        return guardedWrite(key, id, expectedRevision, {
            RunMarkOp.Draw(key.riderId, key.clip.sessionId, key.clip.runId, id,
                UUID.randomUUID().toString(), expectedRevision, encoded)
        }) { row ->
            !row.deleted && row.textRevision > expectedRevision &&
                MarkDrawing.decode(row.drawing) == drawing &&
                (drawing != null || row.drawing == null)
        }
    }

    suspend fun deleteIf(
        key: RunKey,
        id: String,
        expectedRevision: Long,
    ): MomentDrawing.DrawEdit = guardedWrite(key, id, expectedRevision, {
        RunMarkOp.Delete(key.riderId, key.clip.sessionId, key.clip.runId, id, expectedRevision)
    }) { it.deleted }

    /**
     * Sends the operation once and returns the send's own answer if it gave one (or FAILED if
     * nothing was sent). Otherwise runs a sync pass and classifies the confirmed row inside a
     * transaction: success when the row shows the write landed, failure only when the pass
     * finished with no replay owed and the row still holds the expected revision, UNKNOWN
     * otherwise or when the principal changed.
     */
    private suspend fun guardedWrite(
        key: RunKey,
        id: String,
        expectedRevision: Long,
        op: () -> RunMarkOp,
        landed: (RunMarkRow) -> Boolean,
    ): MomentDrawing.DrawEdit {
        var sent: SpeechPrincipal? = null
        // A non-null answer from the send is final; otherwise the callback records the principal
        // used.
        sendGuarded(key, id, expectedRevision, op) { sent = it }?.let { return it }
        // No recorded principal means nothing was sent.
        val last = sent ?: return DrawEdit.FAILED
        // Cancellation is rethrown so the caller's coroutine still stops; any other sync error
        // only rules out FAILED, leaving success or UNKNOWN.
        val pass = try { sync() } catch (c: CancellationException) { throw c } catch (_: Exception) { Pass.UNREACHABLE }
        return db.withTransaction {
            val dao = getDao()
            val row = dao.confirmed(owner, key.riderId, key.clip.sessionId, key.clip.runId, id)
            // A missing cursor counts as not replayed, so FAILED is never reported without a DONE
            // pass and a cursor showing no replay owed.
            val replayed = pass == Pass.DONE && dao.cursor(owner)?.replayOwed == false
            when {
                // Checked first, so a principal change yields UNKNOWN even when the row shows the
                // write landed.
                currentPrincipal() != last -> DrawEdit.UNKNOWN
                row != null && landed(row) -> DrawEdit(true, row.textRevision)
                replayed && row != null && !row.deleted && row.textRevision == expectedRevision ->
                    DrawEdit.FAILED
                else -> DrawEdit.UNKNOWN
            }
        }
    }

}
