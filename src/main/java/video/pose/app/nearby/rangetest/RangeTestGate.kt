package video.pose.app.nearby.rangetest

import kotlinx.coroutines.flow.StateFlow

/**
 * The range tester's hook into recording exclusion: the tester takes an exclusive lease
 * before measuring and observes its revocation instead of reaching around it.
 *
 * Contract:
 *  - [acquire] tries to take the exclusive lease; on refusal the caller gets a [Refusal].
 *  - [Lease.revoked] carries a reason when the lease is taken back.
 *  - [Lease.release] hands the lease back and reports the outcome as a [Cleanup].
 */
interface RangeTestGate {

    /**
     * Sealed, so a when over an admission must handle both outcomes, and a lease is only reachable
     * through Granted.
     */
    sealed class Admission {
        class Granted(val lease: Lease) : Admission()
        class Refused(val refusal: Refusal) : Admission()
    }

    /** Why a lease could not be taken, with the caption shown to the user. */
    data class Refusal(
        val code: String,
        val caption: String,
        val captionEn: String,
    )

    /**
     * One exclusive grant. [pairedShortIds] is the paired set it was taken for. [revoked]
     * holds the reason text once the lease is revoked.
     *
     * [release] returns a [Cleanup] instead of a bare Unit, so whether recording exclusion
     * was actually handed back is reported rather than assumed.
     */
    interface Lease {
        val generation: Long
        val pairedShortIds: Set<String>
        val revoked: StateFlow<String?>
        suspend fun release(testReleased: Boolean): Cleanup
    }

    /**
     * Outcome of handing a lease back. [testReleased] = whether the test actually released
     * recording exclusion; [detail] says why when it did not.
     */
    data class Cleanup(val testReleased: Boolean, val detail: String? = null) {
        /**
         * Mirrors testReleased, so the two can never disagree.
         */
        val isReleased: Boolean get() = testReleased
    }

    /** Tries to take the exclusive lease. */
    suspend fun acquire(): Admission

    companion object {
        /**
         * One shared value; as a data class it compares equal by code and captions, so callers can
         * match it with ==.
         */
        val UNAVAILABLE = Refusal(
            code = "unavailable",
            caption = "暂不可用：正在接入录制保护",
            captionEn = "Not yet available: recording protection is being integrated",
        )
    }
}
