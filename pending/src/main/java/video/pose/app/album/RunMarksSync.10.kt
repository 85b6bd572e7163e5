package video.pose.app.album

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val remote: RunMarksRemote,
    private val wallMs: () -> Long,
    private val currentPrincipal: () -> SpeechPrincipal?,
    private val readGeneration: () -> Long,
    private val gate: Mutex,
) {
    // Guarded send of a run mark: takes the gate, checks the current principal, confirms the local
    // row in a transaction, pushes the operation to the remote, and then records the answer locally.
    private suspend fun sendGuarded(
        key: RunKey,
        id: String,
        expectedRevision: Long,
        op: () -> RunMarkOp,
        onSent: (SpeechPrincipal) -> Unit = {},
    ): MomentDrawing.DrawEdit? = gate.withLock {
        val principal = currentPrincipal() ?: return@withLock MomentDrawing.DrawEdit.FAILED
        // The binding version must be positive.
        if (principal.deviceId != owner || principal.bindingVersion <= 0L) {
            return@withLock MomentDrawing.DrawEdit.FAILED
        }
        val generation = readGeneration()
        val (riderId, sessionId, runId) = Triple(key.riderId, key.clip.sessionId, key.clip.runId)
        db.withTransaction {
            val held = confirmed(dao, owner, riderId, sessionId, runId, id)
                ?: return@withTransaction MomentDrawing.DrawEdit.FAILED
            val local = dao.mark(owner, riderId, sessionId, runId, id)
            // Only a clean, undeleted, non-failed row the server has sequenced (seq above zero)
            // may be sent.
            if (!sendGuardedCurrent(principal, generation) || held.deleted || held.failed || held.seq == 0L || local?.dirty == true) {
                return@withTransaction MomentDrawing.DrawEdit.FAILED
            }
            if (dao.pendingEditsOf(owner, riderId, sessionId, runId, id) > 0) return@withTransaction MomentDrawing.DrawEdit.FAILED
            // A stale revision blocks rather than fails.
            if (held.textRevision != expectedRevision) return@withTransaction MomentDrawing.DrawEdit(false, blocked = true)
            // Null means every check passed and the send goes ahead.
            null
        }?.let { return@withLock it }

        val op = op()
        val pushed = try {
            remote.pushGuarded(op, principal)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure may have come after the write landed, so it counts as unknown
            // rather than not written.
            GuardedPush.Unknown
        }
        val answered = when (pushed) {
            GuardedPush.NotWritten -> return@withLock MomentDrawing.DrawEdit.FAILED
            GuardedPush.Unknown -> null
            is GuardedPush.Answered -> pushed.results.singleOrNull()
        }
        // With no single result the outcome is unknown: onSent runs, nothing local changes, and
        // null is returned.
        if (answered == null) {
            onSent(principal)
            return@withLock null
        }
        // The principal or generation may have changed during the remote call, so it is checked
        // here and again inside the transaction.
        if (!sendGuardedCurrent(principal, generation)) return@withLock MomentDrawing.DrawEdit.FAILED
        db.withTransaction {
            if (!sendGuardedCurrent(principal, generation)) {
                return@withTransaction MomentDrawing.DrawEdit.FAILED
            }
            val fresh = confirmed(dao, owner, riderId, sessionId, runId, id)
                ?: return@withTransaction MomentDrawing.DrawEdit.FAILED
            val wire = answered.mark
            // A partial answer bumps the cursor generation.
            if (answered.error == null && wire != null && !wire.full) {
                val cursor = dao.cursor(owner)
                // For example, stored generation 4 becomes 5, and with no cursor it becomes 1.
                dao.putCursor(RunMarksCursorRow(owner = owner, tombstoneWatermark = 0L, generation = (cursor?.generation ?: 0L) + 1L, updatedAt = wallMs(), warmupComplete = true))
            }
            val serverSeq = answered.seq ?: fresh.seq
            // A remote delete is applied only if its seq is not older than the local row's.
            val settled = if (wire != null && wire.deleted && serverSeq >= fresh.seq) {
                fresh.copy(text = "", textFocused = null, deleted = true, seq = serverSeq, dirty = false, textRevision = 0L)
            } else if (wire != null && wire.full) {
                applied(fresh, wire, serverSeq)
            } else {
                fresh
            }
            if (settled != fresh) {
                dao.put(settled.copy(owner = confirmedMarksOwner(owner), dirty = false, editText = null, editId = null, editError = null))
                val live = dao.mark(owner, riderId, sessionId, runId, id)
                // The owner's own row is overwritten only when clean, keeping its pending edit
                // fields.
                if (live != null && live.seq > 0L && !live.failed && !live.dirty) {
                    dao.put(settled.copy(owner = owner, editText = live.editText, editId = live.editId, editError = live.editError))
                }
            }
            when {
                answered.error == "text_conflict" ->
                    MomentDrawing.DrawEdit(false, blocked = true)
                answered.error == null && wire != null -> when {
                    op is RunMarkOp.Delete && !wire.deleted ->
                        MomentDrawing.DrawEdit.FAILED
                    op is RunMarkOp.Draw && wire.deleted ->
                        MomentDrawing.DrawEdit.FAILED
                    else ->
                        MomentDrawing.DrawEdit(true, revision = wire.takeIf { it.full }?.textRevision)
                }
                else -> MomentDrawing.DrawEdit.FAILED
            }
        }
    }

    companion object
}
