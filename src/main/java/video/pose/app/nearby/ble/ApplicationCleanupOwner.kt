/*
 * Decides when one cleanup-owned resource may count as released, with every method guarded by one
 * shared lock. Callers fence to stop new work and hold counted work for acquisition and callbacks.
 * They then claim disposal once, record each disposal step through attempt and mark disposal
 * settled. The deferred completes when the owner is fenced, not acquiring, holds no work and has
 * finished disposal; snapshot reports whatever still blocks release.
 */
package video.pose.app.nearby.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ApplicationCleanupOwner(acquiring: Boolean = false) {
    val token = ApplicationCleanupToken()

    private val lock = Object()
    private var fenced = false
    private var acquisition = acquiring
    private var claimed = false
    private var work = 0
    private var disposalDone = false
    private var ambiguous = false
    private val calls = mutableListOf<ApplicationCleanupResult.DisposalCall>()
    private val settled = CompletableDeferred<Unit>()

    fun fence(): Unit = synchronized(lock) {
        fenced = true
        signal()
    }

    val isFenced: Boolean
        get() = synchronized(lock) { fenced }

    val isAcquiring: Boolean
        get() = synchronized(lock) { acquisition }

    /**
     * Refused after fence or once disposal is claimed. The work unit taken here is not released by
     * acquisitionSettled, so a matching leave() is still needed before work can reach zero.
     */
    fun beginAcquisition(): Boolean = synchronized(lock) {
        if (fenced || claimed) return false
        acquisition = true
        work++
        true
    }

    fun acquisitionSettled(): Unit = synchronized(lock) {
        acquisition = false
        signal()
    }

    /**
     * Ambiguity does not hold back settlement; it only adds the AMBIGUOUS blocker to snapshots.
     */
    fun ambiguity(): Unit = synchronized(lock) {
        ambiguous = true
        signal()
    }

    fun ambiguityResolved(): Unit = synchronized(lock) {
        ambiguous = false
        signal()
    }

    fun enter(): Boolean = synchronized(lock) {
        if (fenced) return false
        work++
        true
    }

    /**
     * check throws IllegalStateException on an unbalanced leave, e.g. enter once then leave twice.
     */
    fun leave(): Unit = synchronized(lock) {
        check(work > 0)
        work--
        signal()
    }

    fun callback(block: () -> Unit) {
        if (!enter()) return
        try {
            block()
        } finally {
            leave()
        }
    }

    /**
     * Succeeds at most once, and only after fence with no acquisition in progress; work still held
     * does not stop the claim.
     */
    fun claimDisposal(): Boolean = synchronized(lock) {
        if (!fenced || acquisition || claimed) return false
        claimed = true
        true
    }

    /**
     * Catches every Throwable, cancellation included, and never rethrows; a failure only shows up
     * as returned = false and later as SURFACED_FAILURE.
     */
    fun attempt(operation: String, action: () -> Unit) {
        val failure = try {
            action()
            null
        } catch (throwable: Throwable) {
            throwable
        }
        synchronized(lock) {
            calls +=
                ApplicationCleanupResult.DisposalCall(
                    resourceToken = token,
                    operation = operation,
                    returned = failure == null,
                    failureType = failure?.javaClass?.simpleName,
                )
        }
    }

    fun disposalSettled(): Unit = synchronized(lock) {
        check(claimed)
        disposalDone = true
        signal()
    }

    /**
     * Each unmet condition adds one blocker, e.g. fenced with disposal settled but one enter() not
     * yet left gives [APPLICATION_WORK_OWNED], so ownership is UNCONFIRMED.
     */
    fun snapshot(): ApplicationCleanupResult = synchronized(lock) {
        val blockers = buildList {
            if (!fenced) add(ApplicationCleanupResult.Blocker.NOT_FENCED)
            if (acquisition)
                add(ApplicationCleanupResult.Blocker.ACQUISITION_OWNED)
            if (work > 0)
                add(ApplicationCleanupResult.Blocker.APPLICATION_WORK_OWNED)
            if (!disposalDone)
                add(ApplicationCleanupResult.Blocker.DISPOSAL_OWNED)
            if (calls.any { !it.returned })
                add(ApplicationCleanupResult.Blocker.SURFACED_FAILURE)
            if (ambiguous) add(ApplicationCleanupResult.Blocker.AMBIGUOUS)
        }
        ApplicationCleanupResult.observed(token, blockers, calls)
    }

    /**
     * settled never resets once completed; ensureActive makes a cancelled caller throw instead of
     * returning the snapshot.
     */
    suspend fun awaitSettlement(): ApplicationCleanupResult {
        settled.await()
        currentCoroutineContext().ensureActive()
        return snapshot()
    }

    private fun signal() {
        if (fenced && !acquisition && work == 0 && disposalDone) {
            settled.complete(Unit)
        }
    }
}
