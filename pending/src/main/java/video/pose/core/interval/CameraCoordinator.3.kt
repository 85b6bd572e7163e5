package video.pose.core.interval

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CameraCoordinator(
    internal val time: CameraTimeSource,
    internal val journal: CameraJournal,
) {
    internal var executionMembership: ExecutionMembership? = null

    internal var logoutAdmission = false

    @Volatile
    var onBeginAccepted: ((BeginInterval) -> Unit)? = null

    private val serial = Mutex()
    private var owedDeclarations = emptySet<String>()
    internal val firstAccepted = mutableListOf<BeginInterval>()

    private inner class Staged {
        var membership: ExecutionMembership? = null
        fun reset() {
            membership = executionMembership
        }
    }

    /**
     * Declarations owed by this run are dropped rather than settled.
     */
    suspend fun withdrawForLogout() = serialized(settle = false) {
        check(logoutAdmission)
        val now = time.now()
        journal.update<Unit>(WITHDRAWAL_SCOPE) { snapshot ->
            check(!snapshot.logoutRecording()) { "recording won logout" }
            // A single revision covers the whole withdrawal, so every interval and command changed
            // here shares it.
            val revision = snapshot.state.revision + 1L
            val intervals = snapshot.intervals.mapValues { (_, value) ->
                if (value.status in setOf(IntervalStatus.ACCEPTED, IntervalStatus.PENDING_TIME)) {
                    value.copy(
                        status = IntervalStatus.FAILED, endReason = IntervalEndReason.CAPTURE_FAILURE,
                        capturing = false, revision = revision, endDetail = "logged_out",
                        pendingSince = null, pendingCommand = null)
                } else value
            }
            val commands = snapshot.commands.mapValues { (_, value) ->
                if (value.command is BeginInterval && value.result.disposition == CommandDisposition.PENDING_TIME) {
                    value.copy(result = IntervalCommandResult(CommandDisposition.REFUSED, "logged_out", revision))
                } else value
            }
            snapshot.copy(
                state = snapshot.state.copy(revision = revision),
                intervals = intervals,
                commands = commands,
                previews = endPreviews(snapshot, PreviewLeaseState.STOPPED, now, "logged_out"),
            ) to Unit
        }
        // Uses the same instant as the journal update.
        advance(now)
    }

    internal val meetingAuthorizations = HashMap<MeetingPublishKey, () -> Boolean>()

    /**
     * A missing callback, or one that throws, counts as unauthorized.
     */
    private fun meetingAuthorized(key: MeetingPublishKey): Boolean =
        meetingAuthorizations[key]?.let { runCatching { it() }.getOrDefault(false) } ?: false

    internal fun meetingDue(lease: MeetingPublishLease, now: CameraInstant, state: CameraState): Boolean =
        lease.due(now, state) && meetingAuthorized(lease.key)

    private fun Staged.keep() {
        executionMembership = membership
    }

    /** Runs [block] under [serial]; accepted begins are reported after the lock is released, even on failure. */
    private suspend fun <T> serialized(
        settle: Boolean = true,
        block: suspend () -> T,
    ): T {
        var accepted = emptyList<BeginInterval>()
        val (answer, sessions) = try {
            serial.withLock {
                // Cleared on entry, so declarations left behind by a run that threw are never
                // settled by a later run.
                owedDeclarations = emptySet()
                try {
                    val value = block()
                    val owed = owedDeclarations
                    owedDeclarations = emptySet()
                    value to owed
                } finally {
                    // Collected in `finally` so begins accepted before a failure are still
                    // reported, with listeners running only after the lock is released.
                    accepted = firstAccepted.toList()
                    firstAccepted.clear()
                }
            }
        } finally {
            accepted.forEach { begin ->
                try {
                    onBeginAccepted?.invoke(begin)
                } catch (e: Exception) {
                    // A failing listener must not affect the operation.
                }
            }
        }
        // Settling runs outside the lock and is skipped when the block throws, because no sessions
        // are returned then.
        if (settle && sessions.isNotEmpty()) {
            settleDeclarations(sessions)
        }
        return answer
    }
}
