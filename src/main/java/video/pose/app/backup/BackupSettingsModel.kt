/*
 * Drives the backup settings screen through Idle, Running, Preview and Committing states, with
 * each transition exposed on the ui flow. Every action first checks the current state type and
 * returns early from any other state, then moves to a transitional state, bumps the generation
 * counter and launches one coroutine that runs the injected job. The job's result is mapped onto
 * the next state, and any non-cancellation exception is turned into a Refused with the
 * "source_unreadable" reason. Import is two-step: importPicked yields a Preview holding a token,
 * which commitImport or discardImport then consumes. A successful export also publishes its file
 * on shareRequest until shareHandled clears it.
 */
package video.pose.app.backup

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Settings/management state machine around the backup jobs.
 *
 * The machine is pure: jobs are injected functions. A generation counter makes
 * late completions after stop or a newer request inert.
 */
class BackupSettingsModel(
    private val scope: CoroutineScope,
    val jobState: StateFlow<BackupJobState>,
    private val exportJob: suspend (BackupExportRequest) -> BackupExportResult,
    private val prepareJob: suspend (BackupImportSourcePort) -> BackupPrepareResult,
    private val commitJob: suspend (BackupImportToken) -> BackupImportResult,
    private val discardJob: suspend (BackupImportToken) -> Unit,
    private val cancelJob: () -> Unit,
) {
    private var generation = 0

    private val state = MutableStateFlow<BackupSettingsUi>(BackupSettingsUi.Idle())
    val ui: StateFlow<BackupSettingsUi> = state.asStateFlow()
    private val share = MutableStateFlow<File?>(null)
    val shareRequest: StateFlow<File?> = share.asStateFlow()

    fun setIncludeMedia(value: Boolean) {
        // The toggle only applies in Idle, so a running job keeps the includeMedia value it
        // started with.
        state.update { if (it is BackupSettingsUi.Idle) it.copy(includeMedia = value) else it }
    }

    fun export() {
        // This guard allows only one job at a time: a second tap while Running or in Preview does
        // nothing.
        val idle = state.value as? BackupSettingsUi.Idle ?: return
        state.value = BackupSettingsUi.Running(idle.includeMedia, "export")
        val mine = ++generation
        scope.launch {
            // Skips starting the job if stop or another action bumped the generation between
            // launch and dispatch.
            if (mine != generation) return@launch
            val result = try {
                exportJob(BackupExportRequest(idle.includeMedia, true))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                BackupExportResult.Refused("source_unreadable")
            }
            // For example, an export starts with generation 1 and stop makes it 2, so this late
            // result is dropped and the CANCELLED Idle set by stop stays.
            if (mine != generation) return@launch
            state.value = when (result) {
                is BackupExportResult.Exported -> {
                    // The file remains in shareRequest until shareHandled resets it to null.
                    share.value = result.file
                    BackupSettingsUi.Idle(idle.includeMedia, BackupSettingsStatus.EXPORTED)
                }
                is BackupExportResult.Refused ->
                    BackupSettingsUi.Idle(idle.includeMedia, result.reason, error = true)
                BackupExportResult.Cancelled ->
                    BackupSettingsUi.Idle(idle.includeMedia, BackupSettingsStatus.CANCELLED)
            }
        }
    }

    fun importPicked(source: BackupImportSourcePort) {
        val idle = state.value as? BackupSettingsUi.Idle ?: return
        state.value = BackupSettingsUi.Running(idle.includeMedia, "import")
        val mine = ++generation
        scope.launch {
            if (mine != generation) return@launch
            val result = try {
                prepareJob(source)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                BackupPrepareResult.Refused("source_unreadable")
            }
            // A stale Ready still owns a prepared token that no state will ever show, so it is
            // discarded here and any discard failure is ignored.
            if (mine != generation) {
                if (result is BackupPrepareResult.Ready) {
                    try { discardJob(result.token) } catch (e: CancellationException) { throw e } catch (_: Exception) { }
                }
                return@launch
            }
            state.value = when (result) {
                is BackupPrepareResult.Ready ->
                    BackupSettingsUi.Preview(idle.includeMedia, result.preview, result.token)
                is BackupPrepareResult.Refused ->
                    BackupSettingsUi.Idle(idle.includeMedia, result.reason, error = true)
            }
        }
    }

    fun commitImport() {
        val preview = state.value as? BackupSettingsUi.Preview ?: return
        // Committing keeps the preview for display but not the token, so a repeated commit or
        // discard fails its Preview guard.
        state.value = BackupSettingsUi.Committing(preview.includeMedia, preview.preview)
        val mine = ++generation
        scope.launch {
            if (mine != generation) return@launch
            val result = try {
                commitJob(preview.token)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                BackupImportResult.Refused("source_unreadable")
            }
            if (mine != generation) return@launch
            state.value = when (result) {
                is BackupImportResult.Imported ->
                    BackupSettingsUi.Idle(
                        preview.includeMedia,
                        if (result.alreadyImported) BackupSettingsStatus.ALREADY_IMPORTED else BackupSettingsStatus.IMPORTED,
                    )
                is BackupImportResult.Refused ->
                    preview.copy(message = result.reason)
                BackupImportResult.Cancelled ->
                    BackupSettingsUi.Idle(preview.includeMedia, BackupSettingsStatus.CANCELLED)
            }
        }
    }

    fun discardImport() {
        val preview = state.value as? BackupSettingsUi.Preview ?: return
        state.value = BackupSettingsUi.Idle(preview.includeMedia)
        val mine = ++generation
        // UNDISPATCHED runs the check and starts discardJob before discardImport returns, so a
        // later generation bump cannot skip the discard.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            if (mine != generation) return@launch
            try { discardJob(preview.token) } catch (e: CancellationException) { throw e } catch (_: Exception) { }
        }
    }

    fun stop() {
        // The bump invalidates any in-flight coroutine. Only Running and Committing are cancelled
        // and reset, while Idle and Preview are left as they are.
        generation += 1
        val current = state.value
        if (current is BackupSettingsUi.Running || current is BackupSettingsUi.Committing) {
            cancelJob()
            state.value = BackupSettingsUi.Idle(current.includeMedia, BackupSettingsStatus.CANCELLED)
        }
    }

    /**
     * Leaves state and generation untouched, so the screen only changes once the job returns its
     * result.
     */
    fun cancel() = cancelJob()

    fun shareHandled() { share.value = null }

    /** Dismiss a Refused/Cancelled/Exported/Imported status line explicitly. */
    fun clearMessage() {
        state.update {
            // The error flag is reset along with the message so the next status line does not
            // inherit it.
            if (it is BackupSettingsUi.Idle) it.copy(message = null, error = false) else it
        }
    }
}
