/*
 * Runs the control lanes while the activity flag is true. When the flag turns false after having
 * been true, it checks the row ledger and the object store for unfinished work, and calls the
 * drain hook once if it finds any. collectLatest cancels the running lanes on each flag change, so
 * the finally block clears `running` before the false value is handled.
 */
package video.pose.app.control

import java.util.concurrent.CancellationException
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Lifecycle seam. While active, runs the lanes until inactive. On leaving the
 * active scope, asks for a drain once if control work is still owed.
 */
internal suspend fun controlSyncStart(
    active: StateFlow<Boolean>,
    owner: ControlSync,
    leftWithDebt: suspend () -> Unit,
    conditions: () -> ControlSync.Conditions,
) {
    // StateFlow first delivers its current value, so this flag keeps an initial false from being
    // treated as leaving the active scope.
    var wasActive = false
    active.collectLatest { isActive ->
        if (isActive) {
            wasActive = true
            owner.running.set(true)
            owner.log("lanes started")
            try {
                supervisorScope { owner.startLanes(conditions) }
            } finally {
                owner.running.set(false)
                owner.log("lanes stopped")
            }
        } else if (wasActive) {
            wasActive = false
            // a failed check counts as owed, so a drain is still requested
            val owed = try {
                owner.rows.ledger.unaccepted(0L, 1).isNotEmpty() ||
                    owner.objects.pending(null, 1).isNotEmpty()
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation from being counted as owed work.
                throw e
            } catch (e: Exception) {
                true
            }
            if (owed) {
                owner.log("left the active scope with control work owed: drain work requested")
                try {
                    leftWithDebt()
                } catch (e: CancellationException) {
                    // A failing drain hook is ignored so collection of the flag continues.
                    throw e
                } catch (e: Exception) {
                }
            }
        }
    }
}
