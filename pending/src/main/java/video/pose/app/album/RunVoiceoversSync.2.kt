package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.service.PoseBattery
import video.pose.app.speech.SpeechPrincipal

class RunVoiceoversSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val wallMs: () -> Long,
    private val currentPrincipal: () -> SpeechPrincipal?,
    private val readGeneration: () -> Long,
    private val pullWhile: () -> Boolean,
    private val gate: Mutex,
    private var startupReplay: Boolean,
) {
    enum class Pass { UNREACHABLE, DONE, MORE }

    /**
     * Foreground passes never defer the pull.
     */
    suspend fun sync(): Pass = sync(background = false)

    // One pass under the gate: optional startup cursor reset, then capture, push and pull.
    private suspend fun sync(background: Boolean): Pass {
        return gate.withLock {
            if (startupReplay) resetCursor()
            // Cleared even when capture returns null, so the reset runs at most once per instance.
            startupReplay = false
            val fence = capture() ?: return Pass.DONE
            if (!push(fence)) return Pass.UNREACHABLE
            // Push has already succeeded; only the pull is deferred, and the pass still reports
            // DONE.
            if (background && !pullWhile()) {
                PoseBattery.count("album.pull.deferred")
                return Pass.DONE
            }
            pull(fence)
        }
    }

    private fun keyOf(row: RunVoiceoverRow): VoiceoverKey =
        VoiceoverKey(row.riderId, row.sessionId, row.runId, row.id)

    // Reads the stored copy of the given row.
    private suspend fun reread(row: RunVoiceoverRow): RunVoiceoverRow =
        getDao().row(row.owner, row.riderId, row.sessionId, row.runId, row.id)

    // True while the principal and read generation still match the fence.
    private fun current(fence: Fence): Boolean =
        currentPrincipal() == fence.principal && readGeneration() == fence.readGeneration

    private class ScopeChanged : RuntimeException()

    // Captures a fence for the current principal and read generation inside one transaction,
    // starting a new cursor generation when the held cursor is a day old or missing.
    // Returns null when there is no principal or the scope changes during the transaction.
    private suspend fun capture(): Fence? {
        val principal = currentPrincipal() ?: return null
        val epoch = readGeneration()
        return try {
            db.withTransaction {
                // Nothing has been written yet, so returning null here leaves no partial state.
                if (currentPrincipal() != principal || readGeneration() != epoch) return@withTransaction null
                val held = getDao().cursor(owner)
                val ageMs = held?.let { wallMs() - it.resetAtMs } ?: 0L
                val cursor = when {
                    held == null -> RunVoiceoversCursorRow(owner, 0L, 0L, wallMs(), true)
                    // one day
                    ageMs >= 86_400_000L ->
                        RunVoiceoversCursorRow(owner, 0L, held.generation + 1L, wallMs(), true)
                    else -> held
                }
                // Skips the write when the held cursor is kept as is.
                if (cursor != held) getDao().putCursor(cursor)
                // Throwing rather than returning null makes the transaction roll back, so a cursor
                // written above is not kept for a scope that has changed.
                if (currentPrincipal() != principal || readGeneration() != epoch) throw ScopeChanged()
                Fence(principal, cursor.generation, epoch)
            }
        } catch (changed: ScopeChanged) {
            null // principal or read generation changed during the transaction
        }
    }
}
