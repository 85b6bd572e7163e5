package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/**
 * Concurrency: [gate] makes [sync] mutually exclusive, so an overlapping caller waits for the
 * in-flight pass instead of starting its own.
 */
class ClipMetadataSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val accountId: () -> String,
    private val currentPrincipal: () -> SpeechPrincipal,
    private val readGeneration: () -> Long,
    private val cueReadAdmission: CueReadAdmission?,
    private val gate: Mutex,
) {
    class BindingChanged : RuntimeException()

    private var cueProofQueue: MutableList<CueObservation>? = null

    /** The last set of (group id, generation) pairs for groups with a role. */
    private var readMemberships: Set<Pair<String, Long>>? = null

    /** Cleared at pass start and handed to [afterPass] after every pass. */
    private var pushUnreachable = false

    suspend fun sync(background: Boolean): Boolean = gate.withLock {
        pushUnreachable = false
        try {
            runSync(background)
        } finally {
            // afterPass also runs when runSync throws, with this pass's flag.
            afterPass(pushUnreachable)
        }
    }

    /**
     * Resets the cursor when the set of joined memberships changed. Returns whether it changed.
     */
    suspend fun replayMemberships(): Boolean {
        val memberships = db.chatDao().groupFences(owner)
            .filter { it.role != null }
            .mapTo(HashSet()) { it.groupId to it.generation }
        // The first call always resets, because readMemberships starts null.
        if (memberships == readMemberships) return false
        readMemberships = memberships
        resetCursorLocked()
        return true
    }

    /** Throws [BindingChanged] unless every fence field is current and the cursor names the same account and generation. */
    private suspend fun requireCurrent(fence: Fence) {
        if (accountId() != fence.account ||
            currentPrincipal() != fence.principal ||
            readGeneration() != fence.readGeneration ||
            getDao().cursor(owner)?.takeIf { it.accountId == fence.account }
                ?.generation != fence.generation
        ) throw BindingChanged()
    }

    /** Runs [block] in one transaction checked against [fence] before and after, then publishes the captured cue observations. */
    private suspend fun <T> fenced(fence: Fence, block: suspend () -> T): T {
        val proofs = mutableListOf<CueObservation>()
        // fenced is not reentrant. A nested call finds the queue already set and fails here with
        // IllegalStateException before opening a transaction.
        check(cueProofQueue == null)
        cueProofQueue = proofs
        try {
            return db.withTransaction {
                requireCurrent(fence)
                // The second check catches a binding change made while block ran; throwing here
                // rolls the whole transaction back.
                block().also { requireCurrent(fence) }
            }.also {
                // Publish only after commit.
                proofs.forEach {
                    cueReadAdmission?.observe(
                        it.fence.principal,
                        it.fence.readGeneration,
                        it.key,
                        it.item,
                        it.value,
                        it.seq,
                    )
                }
            }
        } finally {
            // Cleared even on failure, so the next call passes the check above.
            cueProofQueue = null
        }
    }

}
