package video.pose.app.backup

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BackupEngine(
    private val files: BackupFiles,
    private val admission: BackupAdmission,
    private val ioDispatcher: CoroutineDispatcher,
    private val report: (String) -> Unit,
) {
    private val jobLock = Mutex()
    private val _state = MutableStateFlow<BackupJobState>(BackupJobState.Idle)

    /** Cancellation intent captured without waiting for the single mutex. */
    @Volatile
    private var cancelled = false

    private class BackupAbort(val reason: String) : Exception(reason)

    private suspend fun commitLocked(token: BackupImportToken): BackupImportResult {
        val jobDir = files.stagingDir(token.jobId)
        val state = files.readState(jobDir)
        // Commit re-proves the reservation recorded at verify
        val reserved = state != null && state.kind == "import" &&
            state.phase == "verified" && state.archiveId == token.archiveId &&
            state.manifestSha256 == token.manifestSha256 &&
            state.namespaces == token.namespaces
        if (!reserved) return BackupImportResult.Refused("token_stale")
        /**
         * Cancellation is checked only after the reservation matches, so a stale token never
         * deletes a staging directory. A matching one is deleted rather than committed.
         */
        if (cancelled) {
            files.deleteRecursively(jobDir)
            return BackupImportResult.Cancelled
        }
        /**
         * A capture-priority refusal leaves the verified staging directory in place, unlike
         * cancellation.
         */
        if (!admission.mayRun()) return BackupImportResult.Refused("capture_priority")

        _state.value = BackupJobState.Running("import", "committing", 0, 0, 0, 0, 60, null)
        val result = try {
            commitVerified(jobDir, token)
        } catch (a: BackupAbort) {
            BackupImportResult.Refused(a.reason)
        } catch (c: CancellationException) {
            // Coroutine cancellation is rethrown ahead of the generic catch so it propagates
            // instead of being reported as source_unreadable.
            throw c
        } catch (e: Exception) {
            BackupImportResult.Refused("source_unreadable")
        }
        /**
         * Every Refused result resets the published state to Idle.
         */
        _state.value = when (result) {
            is BackupImportResult.Imported ->
                BackupJobState.Done("imported ${result.namespaces.joinToString()}")
            is BackupImportResult.Cancelled -> BackupJobState.Cancelled
            else -> BackupJobState.Idle
        }
        return result
    }

    /** Discarding a held import deletes its whole staging directory. */
    suspend fun discard(token: BackupImportToken): Unit = jobLock.withLock {
        withContext(ioDispatcher) {
            discardLocked(token)
        }
    }

    private fun discardLocked(token: BackupImportToken) {
        val jobDir = files.stagingDir(token.jobId)
        // A missing staging directory makes discard a no-op, so discarding twice does nothing
        // more.
        if (jobDir.isDirectory) files.deleteRecursively(jobDir)
    }

    /** Runs the recovery sweep under the job lock on the IO dispatcher. */
    suspend fun recover(): BackupRecoveryReport = jobLock.withLock {
        withContext(ioDispatcher) { recoverLocked() }
    }

}
