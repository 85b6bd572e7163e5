package video.pose.app.media.proof

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import video.pose.app.media.ManagedMediaLeases
import video.pose.app.media.ManagedMediaLeases.Leased

/**
 * Supervises export work.
 *
 * Single-flight is loud: overlapping export intents are refused rather than
 * queued behind one another. It never revives itself: a revoked or
 * interrupted export returns to rest, and the CALLER decides to run it again.
 */
class ProofExports(
    private val source: ProofIndexSource,
    private val leases: ManagedMediaLeases,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** The archive publish step. */
    private val rename: (File, File) -> Boolean = { from, to -> from.renameTo(to) },
) {
    // Single-flight guard: true from a successful claim in export until that export's finally
    // runs.
    private val busy = AtomicBoolean(false)

    /** Whether an export is running. */
    val running: Boolean get() = busy.get()

    /**
     * Runs one export on the caller's own scope: caller cancellation is
     * observed by the write as a revocation.
     *
     * @throws IllegalStateException when another export is already running,
     *   when the lease is refused, or when the export was interrupted.
     */
    suspend fun export(
        streamId: String,
        liveEvents: File,
        browserStats: File,
        outRoot: File,
    ): ProofBundleExport.Summary {
        // Checked outside the try, so a refused overlap leaves the running export's flag alone;
        // only the export that set it clears it.
        check(busy.compareAndSet(false, true)) {
            "export already running"
        }
        try {
            // Taken before any lease is asked for; a failure here still clears the busy flag
            // through the finally below.
            val snapshot = withContext(io) { ProofBundleExport.snapshot(source, streamId) }
            // Captured here, on the caller's turn, so the worker below still
            // observes the caller's death after it leaves this turn.
            val caller = coroutineContext
            // The summary is recorded by the write block itself, so an export
            // whose summary was published before its caller was revoked or
            // cancelled can still hand it back.
            var published: ProofBundleExport.Summary? = null

            /** The single non-cancellable publish section for both the leased
             * and the lease-free export; caller death reaches it only through
             * the revocation check. */
            suspend fun write(
                snapshot: ProofBundleExport.Snapshot,
                revoked: () -> Boolean,
            ): ProofBundleExport.Summary = withContext(NonCancellable + io) {
                // NonCancellable hides caller cancellation from the write, so caller death is
                // folded into the revocation check here instead.
                ProofBundleExport.export(
                    snapshot, source.mediaRoot, liveEvents, browserStats, outRoot,
                    { revoked() || !caller.isActive }, rename,
                ).also { published = it }
            }

            val paths = snapshot.readablePaths
            try {
                // Without a lease, only the caller's cancellation can revoke this write.
                if (paths.isEmpty()) {
                    // Nothing to lease: the export is written without a lease.
                    return write(snapshot) { false }
                }
                val leased = leases.withLease(OWNER, paths) { lease ->
                    write(snapshot) { lease.revoked }
                }
                return when (leased) {
                    is Leased.Done -> leased.value
                    Leased.Refused -> throw IllegalStateException(
                        "export of $streamId refused: its files are not readable now; nothing was read or replaced",
                    )
                    // A revoked lease still yields the summary if it was
                    // published first.
                    Leased.Revoked -> published
                        ?: throw IllegalStateException(ProofBundleExport.Interrupted(streamId).message)
                }
            } catch (interrupted: ProofBundleExport.Interrupted) {
                // A cancelled caller stays cancelled; otherwise the
                // interruption is reported as an ordinary failure.
                caller.ensureActive()
                // Interruption surfaces as IllegalStateException, matching the failures export
                // documents.
                throw IllegalStateException(interrupted.message)
            } catch (cancelled: CancellationException) {
                // A published summary wins; otherwise cancellation propagates.
                return published ?: throw cancelled
            }
        } finally {
            // Cleared on every exit after a successful claim, including refusals, interruptions
            // and cancellation, so the next export can start.
            busy.set(false)
        }
    }

    private companion object {
        const val OWNER = "proof-export"
    }
}
