package video.pose.core.album

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RiderAlbumRepository(
    private val identity: AlbumIdentityPort,
    private val list: AlbumRunListPort,
    private val store: RiderAlbumStore,
    injectedGate: Mutex? = null,
) {
    /**
     * An injected gate lets this repository share one lock with other code.
     */
    private val gate = injectedGate ?: Mutex()

    /** Stamped into every walk when it is created under the gate. */
    private var epoch = 0L

    private var self: String? = null

    /** One run-list walk. [me], generation and epoch were stamped under the gate at stage M1. */
    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>,
    )

    suspend fun refresh(): AlbumRefresh {
        // M1: identity, allocation, exchanges and the start of the check all happen under the gate.
        var walk =
            gate.withLock {
                try {
                    adopt(identity.installed())
                    val me =
                        self
                            ?: return@withLock null.also { project() }
                    val stamped = Walk(me, epoch, store.allocate(me), exchanges(me)).also {
                        store.beginCheck(me, it.generation, AlbumCheckScope.RunList)
                    }
                    stamped
                } catch (e: Exception) {
                    failed(e)
                    // This return leaves withLock, which releases the gate before refresh()
                    // returns StorageFailed.
                    return AlbumRefresh.StorageFailed
                }
            } ?: return AlbumRefresh.NoIdentity
        var outcome: AlbumRefresh? = null
        // M2: the run-list walk runs outside the gate.
        var after: String? = null
        /**
         * Set after the one allowed restart. A second invalid cursor then ends the walk as
         * Interrupted.
         */
        var restarted = false

        try {
            while (outcome == null) {
                when (val step = list.page(after)) {
                    is RunListAnswer.Page -> {
                        // M3: observe() reconciles the page; null means storage failed, false means the
                        // identity changed.
                        when (observe(walk, step.page.items)) {
                            null -> {
                                outcome = AlbumRefresh.StorageFailed
                            }

                            false -> {
                                outcome = AlbumRefresh.IdentityChanged
                            }

                            true -> {
                                val next = step.page.next
                                if (next == null) outcome = AlbumRefresh.Applied else after = next
                            }
                        }
                    }

                    RunListAnswer.InvalidCursor -> {
                        // M4: an invalid cursor restarts the walk from the first page, at most once.
                        outcome = when {
                            // An invalid cursor on the first page cannot be cured by restarting,
                            // so no restart is tried.
                            after == null -> {
                                AlbumRefresh.Unreachable
                            }

                            restarted -> {
                                AlbumRefresh.Interrupted
                            }

                            else -> {
                                when (val restart = restart(walk)) {
                                    is Restart.Again -> {
                                        walk = restart.walk
                                        after = null
                                        restarted = true
                                        // continue skips the outcome assignment, so the loop
                                        // fetches the first page again with the new walk.
                                        continue
                                    }

                                    is Restart.Nobody -> {
                                        AlbumRefresh.IdentityChanged
                                    }

                                    is Restart.Failed -> {
                                        AlbumRefresh.StorageFailed
                                    }
                                }
                            }
                        }
                    }

                    is RunListAnswer.NotReady -> {
                        // A negative retry hint becomes 0, and a missing one stays null.
                        outcome = AlbumRefresh.NotReady(step.retryAfterMs?.coerceAtLeast(0L))
                    }

                    RunListAnswer.Unreachable -> {
                        outcome = AlbumRefresh.Unreachable
                    }
                }
            }
        } finally {
            // settle() runs even when the walk fails or is cancelled, and its answer replaces the outcome.
            outcome = withContext(NonCancellable) { settle(walk, outcome) }
        }

        /**
         * Reached only when the loop ended normally, so settle() must return a non-null outcome
         * here.
         */
        return checkNotNull(outcome)
    }
}
