package video.pose.app.account

/**
 * Logging this phone out of its account, or resetting it (the account's local data goes too).
 * Both refuse while a camera records or its state is unknown; while the account changes, the
 * fence is up and library edits wait.
 */
class PhoneReset(
    private val account: AccountSession,
    private val facts: suspend () -> Facts,
    internal val fence: Fence,
    private val pauseLibraryEdits: suspend () -> Unit,
    internal val resumeLibraryEdits: suspend () -> Unit,
    /** Drops the local data of the account just left (reset only). */
    private val wipe: suspend () -> Unit,
) {
    /** Holds back work that must not see the account change half-way. */
    interface Fence {
        suspend fun raise()

        suspend fun lower()
    }

    /** Cameras recording now, and cameras whose state is not known. */
    data class Facts(val recording: List<String> = emptyList(), val unknown: List<String> = emptyList())

    sealed interface Outcome {
        data object Done : Outcome

        data object Recording : Outcome

        data object TryAgain : Outcome

        data class Failed(val result: AccountResult<*>) : Outcome
    }

    suspend fun facts(): Facts = facts.invoke()

    suspend fun run(destructive: Boolean): Outcome {
        val now = facts()
        if (now.recording.isNotEmpty()) return Outcome.Recording
        if (now.unknown.isNotEmpty()) return Outcome.TryAgain
        var fenceAttempted = false
        try {
            pauseLibraryEdits()
            fenceAttempted = true
            fence.raise()
            val result = account.signOut(reset = destructive)
            if (result !is AccountResult.Ok) return Outcome.Failed(result)
            if (destructive) wipe()
            return Outcome.Done
        } finally {
            try {
                if (fenceAttempted) fence.lower()
            } finally {
                resumeLibraryEdits()
            }
        }
    }
}
