/*
 * Holds the verdict on whether cleanup-owned resources are released, built from one owner's
 * snapshot, from no evidence at all, or by merging several results. Ownership is RELEASED only
 * when the blocker list it was built from is empty, or when every merged result is released; input
 * lists are copied and exposed read-only.
 */
package video.pose.app.nearby.ble

import java.util.Collections

/**
 * Application-level cleanup is independent of coroutine success or failure.
 * [Ownership.RELEASED] means no blocker was observed: the resources were
 * fenced, no application work or acquisition was still owned, disposal
 * settled and every disposal attempt returned.
 * Missing evidence is therefore unconfirmed, never released by default.
 */
class ApplicationCleanupResult private constructor(
    val ownership: Ownership,
    tokens: List<ApplicationCleanupToken>,
    blockers: List<Blocker>,
    calls: List<DisposalCall>,
) {
    enum class Ownership {
        RELEASED,
        UNCONFIRMED,
    }

    enum class Blocker {
        NOT_FENCED,
        ACQUISITION_OWNED,
        APPLICATION_WORK_OWNED,
        DISPOSAL_OWNED,
        SURFACED_FAILURE,
        AMBIGUOUS,
        MISSING_EVIDENCE,
    }

    data class DisposalCall(
        val resourceToken: ApplicationCleanupToken,
        val operation: String,
        val returned: Boolean,
        val failureType: String?,
    )

    val resourceTokens: List<ApplicationCleanupToken> =
        Collections.unmodifiableList(tokens.toList())
    /**
     * Duplicates are dropped here, so merged results list each blocker kind once, in first-seen
     * order.
     */
    val blockers: List<Blocker> = Collections.unmodifiableList(blockers.distinct())
    val calls: List<DisposalCall> = Collections.unmodifiableList(calls.toList())

    val isReleased: Boolean get() = ownership == Ownership.RELEASED

    companion object {
        /**
         * No token and no calls, so callers get UNCONFIRMED with MISSING_EVIDENCE.
         */
        fun unconfirmed(): ApplicationCleanupResult =
            ApplicationCleanupResult(
                Ownership.UNCONFIRMED,
                emptyList(),
                listOf(Blocker.MISSING_EVIDENCE),
                emptyList(),
            )

        internal fun observed(
            token: ApplicationCleanupToken,
            blockers: List<Blocker>,
            calls: List<DisposalCall>,
        ): ApplicationCleanupResult =
            ApplicationCleanupResult(
                if (blockers.isEmpty()) Ownership.RELEASED
                else Ownership.UNCONFIRMED,
                listOf(token),
                blockers,
                calls,
            )

        /**
         * Runs a fresh owner through fence, claim and settle with no work or calls, so the
         * snapshot has no blockers and is RELEASED under a new token.
         */
        internal fun neverAcquired(): ApplicationCleanupResult {
            val owner = ApplicationCleanupOwner(acquiring = false)
            owner.fence()
            check(owner.claimDisposal())
            owner.disposalSettled()
            return owner.snapshot()
        }

        /**
         * Empty input throws IllegalArgumentException. Tokens and calls are concatenated; e.g. one
         * released and one unconfirmed result give UNCONFIRMED with both tokens.
         */
        internal fun combine(
            results: List<ApplicationCleanupResult>,
        ): ApplicationCleanupResult {
            require(results.isNotEmpty())
            return ApplicationCleanupResult(
                if (results.all { it.isReleased }) {
                    Ownership.RELEASED
                } else {
                    Ownership.UNCONFIRMED
                },
                results.flatMap { it.resourceTokens },
                results.flatMap { it.blockers },
                results.flatMap { it.calls },
            )
        }
    }
}
