package video.pose.app.backup

import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class BackupEngine(
    private val files: BackupFiles,
    private val admission: BackupAdmission,
    // Jobs run on this dispatcher while holding jobLock.
    private val io: CoroutineDispatcher,
) {
    private val _state = MutableStateFlow<BackupJobState>(BackupJobState.Idle)

    private val jobLock = Mutex()

    /** Cancellation flag; cleared when a job is prepared. */
    @Volatile private var cancelled: Boolean = false

    /** Thrown to abort a job with a stable failure reason; the catch in [prepareLocked] maps it to
     *  [BackupJobState.Cancelled] or [BackupJobState.Failed]. */
    private class BackupAbort(val reason: String) : Exception(reason)

    /** Manifest and raw files read from an extracted archive. */
    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )

    // ------------------------------------------------------------------ import / verify-then-stage

    private class VerifiedStaging(
        val preview: BackupImportPreview,
        val token: BackupImportToken,
    )

    /**
     * The lock is held for the whole job, so a prepare never overlaps another prepare or a commit.
     * Mutex is not reentrant, which is why import calls prepare and commit in turn rather than
     * holding the lock itself.
     */
    public suspend fun prepare(source: BackupImportSourcePort): BackupPrepareResult = jobLock.withLock {
        withContext(io) {
            prepareLocked(source)
        }
    }

    private suspend fun prepareLocked(source: BackupImportSourcePort): BackupPrepareResult {
        // Reset before the admission check so a cancel left over from an earlier job cannot abort
        // this one.
        cancelled = false
        // Returns before any staging dir exists, so there is nothing to delete and the state is
        // left unchanged.
        if (!admission.mayRun()) return BackupPrepareResult.Refused("capture_priority")
        val importJobId = uuid()
        val jobDir = files.stagingDir(importJobId)
        try {
            _state.value = BackupJobState.Running("import", "staging")
            val e = extractZip(source, jobDir)
            val verified = stageVerified(importJobId, jobDir, e)
            // The staging dir is kept on success; only the abort and IOException paths delete it.
            _state.value = BackupJobState.Done("prepared ${verified.preview.archiveId}")
            return BackupPrepareResult.Ready(verified.preview, verified.token)
        } catch (a: BackupAbort) {
            // Off-main cleanup on the abort path too (a recursive delete of the staging dir).
            files.deleteRecursively(jobDir)
            // Only the reason "cancelled" maps to Cancelled; any other reason becomes Failed with
            // the same string.
            _state.value = if (a.reason == "cancelled") BackupJobState.Cancelled
                else BackupJobState.Failed(a.reason)
            return BackupPrepareResult.Refused(a.reason)
        } catch (e: IOException) {
            files.deleteRecursively(jobDir)
            _state.value = BackupJobState.Failed("source_unreadable")
            return BackupPrepareResult.Refused("source_unreadable")
        }
    }

    /** Prepares the source and, if it is ready, commits its token. */
    public suspend fun import(source: BackupImportSourcePort): BackupImportResult =
        when (val prepared = prepare(source)) {
            is BackupPrepareResult.Refused -> BackupImportResult.Refused(prepared.reason)
            is BackupPrepareResult.Ready -> commit(prepared.token)
        }

    public suspend fun commit(token: BackupImportToken): BackupImportResult = jobLock.withLock {
        withContext(io) {
            commitLocked(token)
        }
    }

}
