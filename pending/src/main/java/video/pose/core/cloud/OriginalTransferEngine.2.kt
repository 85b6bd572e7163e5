package video.pose.core.cloud

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.media.Sha256
import video.pose.core.media.TimingEvidenceReader
import video.pose.core.media.UplinkScheduler
import video.pose.core.util.Lock

/**
 * Original transfer engine with per-asset mutexes, global caps and byte budgets.
 *
 * Per-asset mutexes ensure at most one upload per asset in-flight; a global semaphore caps
 * concurrent uploads, and each attempt is bounded by the configured invocation timeout.
 */
class OriginalTransferEngine(
    private val owner: String,
    private val store: OriginalTransferStore,
    private val backend: OriginalsBackend,
    private val objects: OriginalObjectStore,
    private val files: OriginalSourceReader,
    private val sha256: Sha256,
    private val nowEpochMs: () -> Long,
    private val uplink: UplinkScheduler? = null,
    private val config: OriginalTransferConfig = OriginalTransferConfig(),
    private val timing: TimingEvidenceReader? = null,
    private val trace: ((OriginalUploadTrace) -> Unit)? = null,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onBytes: (String, Long, Long) -> Unit = { _, _, _ -> },
    private val grantObjects: OriginalObjectStore? = null,
) {
    private var scope: OriginalWriteScope? = null
    private val lock = Lock()
    private val entries = HashMap<String, Entry>()
    private val permits = Semaphore(config.maxConcurrent)
    private val resident = ByteBudget(config.maxResidentBytes)
    private val bodies = Semaphore(config.maxBodies)
    private class Entry(val mutex: Mutex = Mutex(), var users: Int = 0)
    init { OriginalObjectKeys.prefixFor(owner) }

    internal fun residentBytes() = resident.inUse
    internal fun activeAssets(): Int = lock.withLock { entries.size }
    suspend fun upload(assetId: String): OriginalUploadOutcome {
        // Increment users under the global lock before awaiting the mutex, so a concurrent finally
        // cannot remove this entry while a caller still waits on it. The last caller out removes
        // it, keeping the map limited to assets with active callers.
        val entry = lock.withLock { entries.getOrPut(assetId) { Entry() }.also { it.users++ } }
        return try {
            // Take the asset mutex before a global permit, so callers queued behind the same asset
            // do not hold permits.
            entry.mutex.withLock {
                permits.withPermit {
                    // A timeout returns RetryLater("timeout") rather than throwing.
                    withTimeoutOrNull(config.invocationTimeoutMs) { attempt(assetId) }
                        ?: OriginalUploadOutcome.RetryLater("timeout")
                }
            }
        } finally { lock.withLock { if (--entry.users == 0) entries.remove(assetId) } }
    }

    // STEPS counts the step indices 0 through 10.
    private companion object { const val LOOKUP = 0; const val REGISTER = 1; const val VERIFY_BEFORE = 2; const val READ = 3; const val SCOPE = 4; const val PUT = 5; const val VERIFY_AFTER = 6; const val SHA256 = 7; const val CRC64 = 8; const val BODY_WAIT = 9; const val PUT_CALL = 10; const val STEPS = 11; const val LOCATION_CONFLICT = "registered_location" }
}
