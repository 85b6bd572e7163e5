package video.pose.app.media

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coordinates readers and exclusive claims on managed asset paths.
 *
 * Readers open a [Lease] on a set of relative asset paths; a [Claim] closes
 * paths so that no new lease can be acquired, revokes the leases already held
 * on them and waits, bounded, until they are released.  Coordinators of one
 * root are shared through [forRoot].
 *
 * Claim closures and lease registration share one monitor, so a lease is never
 * registered on a closed path.
 */
class ManagedMediaLeases private constructor(
    private val eligibility: Eligibility,
) {
    /** Check the store runs while a lease is being opened.
     *  [readable] returns `false` when the paths cannot be read. */
    interface Eligibility {
        suspend fun readable(paths: Set<String>): Boolean
    }

    /** Open authorisation for a set of asset paths.  [owner] is reported to
     *  a denied claim as one of the holders it waits behind.  [paths] are
     *  relative asset paths. */
    inner class Lease internal constructor(
        val owner: String,
        val paths: Set<String>,
    ) : AutoCloseable {
        internal var released = false
        private val revocation = CompletableDeferred<Unit>()

        val revoked: Boolean get() = revocation.isCompleted

        suspend fun awaitRevoked() {
            revocation.await()
        }

        internal fun revoke() {
            revocation.complete(Unit)
        }

        fun release() = this@ManagedMediaLeases.release(this)
        override fun close() = release()
    }

    /** The exclusive right over a set of paths.
     *  [Blocked] names the owners of the leases that made the claim fail;
     *  [Busy] means a path is already closed by a claim or durably.  A [Held]
     *  claim settles through [reopen] or [makeDurable]; a durable claim is
     *  never reopened. */
    sealed interface Claim {
        data class Blocked(val owners: Set<String>) : Claim
        data object Busy : Claim
        class Held internal constructor(val paths: Set<String>) : Claim {
            internal var reopened = false
            internal var durable = false
        }
    }

    private class Closure(var durable: Boolean)

    private val lock = Any()
    private val leases = HashMap<String, MutableSet<Lease>>()
    private val closed = HashMap<String, Closure>()
    private val drainWaiters =
        mutableListOf<Pair<Set<String>, CompletableDeferred<Unit>>>()

    /**
     * Authorise an open.  The lease is registered under [lock] unless a path
     * is closed; [eligibility] is then asked outside the lock, and the lease
     * is returned only when the paths were readable and the lease was not
     * revoked meanwhile.  Returns null otherwise.
     */
    suspend fun acquire(owner: String, paths: Set<String>): Lease? {
        require(owner.isNotBlank()) { "a lease has an owner" }
        require(paths.isNotEmpty() && paths.all(::wellFormed)) {
            "lease paths are relative asset paths"
        }
        val candidate = synchronized(lock) {
            // Returning here leaves acquire with null, so nothing is registered on a closed path.
            if (paths.any(closed::containsKey)) return null
            // The lease is registered before eligibility is asked, so a claim arriving during the
            // check sees it and revokes it instead of missing it.
            Lease(owner, paths.toSet()).also { lease ->
                for (path in lease.paths) {
                    leases.getOrPut(path) { HashSet() }.add(lease)
                }
            }
        }
        /**
         * A failed or cancelled check must unregister the lease, or it would hold up claims on
         * these paths until they time out.
         */
        val readable = try {
            eligibility.readable(candidate.paths)
        } catch (cancellation: Throwable) {
            release(candidate)
            throw cancellation
        }
        /**
         * A claim may have revoked the lease during the check; returning it then would hand out a
         * lease the claim is waiting to see released.
         */
        if (!readable || candidate.revoked) {
            release(candidate)
            return null
        }
        return candidate
    }

    /**
     * [acquire], run [block], and release the lease afterwards.
     *
     * [block] is cancelled when the lease is revoked, and the result is then
     * [Leased.Revoked].
     */
    suspend fun <T> withLease(
        owner: String,
        paths: Set<String>,
        block: suspend (Lease) -> T,
    ): Leased<T> {
        val lease = acquire(owner, paths) ?: return Leased.Refused
        return try {
            coroutineScope {
                val work = async { block(lease) }
                val watcher = async {
                    lease.awaitRevoked()
                    work.cancel(CancellationException("managed media lease revoked"))
                }
                try {
                    Leased.Done(work.await())
                } catch (cancellation: CancellationException) {
                    // Revocation and an outer cancellation both surface as CancellationException;
                    // only a revoked lease in a still-active scope becomes Revoked.
                    if (!lease.revoked || !isActive) throw cancellation
                    Leased.Revoked
                } finally {
                    // The watcher would otherwise wait on awaitRevoked forever, and coroutineScope
                    // would never return.
                    watcher.cancel()
                }
            }
        } finally {
            // Release is idempotent, so this is harmless even if block already released the lease.
            lease.release()
        }
    }

    /** Result of [withLease]. */
    sealed interface Leased<out T> {
        data class Done<T>(val value: T) : Leased<T>
        data object Refused : Leased<Nothing>
        data object Revoked : Leased<Nothing>
    }

    private fun release(lease: Lease) {
        val waiters = synchronized(lock) {
            // A second release or close is a no-op.
            if (lease.released) return
            lease.released = true
            for (path in lease.paths) {
                leases[path]?.let { held ->
                    held.remove(lease)
                    // Empty sets are removed so that a null entry means "no lease", which
                    // drained() relies on.
                    if (held.isEmpty()) leases.remove(path)
                }
            }
            // Waiters are collected under the lock and completed only after it is left.
            drained()
        }
        // Complete the waiters outside the lock.
        for (complete in waiters) complete.complete(Unit)
    }

    /** Removes the waiters whose paths no longer hold a lease and returns
     *  their deferreds; callers complete them after leaving the lock. */
    private fun drained(): List<CompletableDeferred<Unit>> {
        val done = drainWaiters.filter { (paths, _) ->
            paths.all { leases[it] == null }
        }
        drainWaiters.removeAll(done.toSet())
        return done.map { it.second }
    }

    /**
     * Take (or deny) the exclusive right over [paths], draining the leases
     * already granted on them.
     *
     * The closure is installed under the lock, so from then on no new lease
     * can be granted, and the held leases are revoked.  They must be released
     * within [waitMs]; otherwise the claim is [Claim.Blocked] and its
     * non-durable closures are removed again.
     */
    suspend fun claim(paths: Set<String>, waitMs: Long): Claim {
        require(paths.isNotEmpty() && paths.all(::wellFormed)) {
            "claim paths are relative asset paths"
        }
        require(waitMs >= 0)
        val wanted = paths.toSet()
        synchronized(lock) {
            // Busy is decided before any closure is installed, so a denied claim never closes part
            // of its paths.
            if (wanted.any(closed::containsKey)) return Claim.Busy
            // Closing before draining stops new leases from joining while the claim waits.
            for (path in wanted) closed[path] = Closure(durable = false)
        }
        val idle = try {
            drain(wanted, waitMs)
        } catch (cancellation: Throwable) {
            // A cancelled claim must reopen its paths, or they would stay closed with no Held
            // claim to settle them.
            releaseUndurable(wanted)
            throw cancellation
        }
        if (idle) return Claim.Held(wanted)
        val blockers = synchronized(lock) {
            // Owners are read after the wait, so leases released since the timeout are not named.
            wanted.flatMap { leases[it].orEmpty() }.map { it.owner }.toSet()
        }
        // A durable closure is left in place.
        releaseUndurable(wanted)
        return Claim.Blocked(blockers)
    }

    /** Reopen the paths in [wanted] whose closure is not durable. */
    private fun releaseUndurable(wanted: Set<String>) {
        synchronized(lock) {
            // A path closed durably by closeDurably while the claim waited stays closed.
            for (path in wanted) if (closed[path]?.durable == false) closed.remove(path)
        }
    }

    /** Release a claim that ended without destroying its paths. */
    fun reopen(claim: Claim.Held) {
        synchronized(lock) {
            check(!claim.durable) { "a durable claim is never reopened" }
            // Reopening twice is a no-op.
            if (!claim.reopened) {
                claim.reopened = true
                for (path in claim.paths) {
                    if (closed[path]?.durable == false) closed.remove(path)
                }
            }
        }
    }

    /** The claimed paths were destroyed: their closure is permanent. */
    fun makeDurable(claim: Claim.Held) {
        synchronized(lock) {
            check(!claim.reopened) { "a reopened claim cannot become durable" }
            claim.durable = true
            // The durable closure replaces the claim's, so later reopen or releaseUndurable calls
            // leave it alone.
            for (path in claim.paths) closed[path] = Closure(durable = true)
        }
    }

    /** Close paths for the rest of this coordinator's lifetime.  Current
     *  leases on them are revoked and later acquisitions are refused. */
    fun closeDurably(paths: Set<String>) {
        require(paths.all(::wellFormed)) { "claim paths are relative asset paths" }
        val current = synchronized(lock) {
            paths.forEach { closed[it] = Closure(durable = true) }
            paths.flatMap { leases[it].orEmpty() }.toSet()
        }
        // This does not wait for the leases to be released; awaitDrained does.
        current.forEach { it.revoke() }
    }

    /** Wait - bounded by [waitMs] - until no lease remains on [paths],
     *  revoking the current ones.  Returns false on timeout.  Only durably
     *  closed paths are awaited. */
    suspend fun awaitDrained(paths: Set<String>, waitMs: Long): Boolean {
        synchronized(lock) {
            // A durable closure guarantees no new lease can arrive while waiting.
            check(paths.all { closed[it]?.durable == true }) {
                "only durably closed paths are awaited"
            }
        }
        return drain(paths.toSet(), waitMs)
    }

    private suspend fun drain(paths: Set<String>, waitMs: Long): Boolean {
        val idle = CompletableDeferred<Unit>()
        // Taking the snapshot and registering the waiter under one lock means a release in between
        // cannot be missed.
        val current = synchronized(lock) {
            paths.flatMap { leases[it].orEmpty() }.toSet().also {
                if (it.isEmpty()) idle.complete(Unit)
                else drainWaiters.add(paths to idle)
            }
        }
        if (current.isEmpty()) return true
        // Revoke outside the lock.
        for (lease in current) lease.revoke()
        return try {
            // With waitMs 0 and at least one lease, this returns false without waiting.
            withTimeoutOrNull(waitMs) { idle.await() } != null
        } finally {
            // A timeout or cancellation must not leave the waiter registered.
            withContext(NonCancellable) {
                // NonCancellable lets the cleanup take the lock even when the caller was
                // cancelled.
                synchronized(lock) { drainWaiters.removeAll { it.second === idle } }
            }
        }
    }

    /** The number of distinct live leases across every path. */
    fun heldLeases(): Int = synchronized(lock) { leases.values.flatten().toSet().size }

    /** Whether [path] is closed now, by a claim or durably. */
    fun isClosed(path: String): Boolean = synchronized(lock) { closed.containsKey(path) }

    companion object {
        private val coordinators = HashMap<String, ManagedMediaLeases>()

        /**
         * The shared coordinator of one root, keyed by its normalised
         * absolute path.  The [eligibility] of the first call for a root is
         * the one kept.
         */
        fun forRoot(root: File, eligibility: Eligibility): ManagedMediaLeases =
            synchronized(coordinators) {
                // Normalising makes "/m/x/../y" and "/m/y" share one coordinator.
                val key = root.absoluteFile.normalize().path
                coordinators.getOrPut(key) { ManagedMediaLeases(eligibility) }
            }

        /** Standalone coordinator that is not shared through [forRoot]. */
        internal fun unregistered(eligibility: Eligibility): ManagedMediaLeases =
            ManagedMediaLeases(eligibility)

        /**
         * Rejects "", "/a", "a\\b", "a//b", "a/", "a/./b" and "a/../b".
         */
        internal fun wellFormed(path: String): Boolean =
            path.isNotBlank() && !path.startsWith("/") && '\\' !in path &&
                path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }
}
