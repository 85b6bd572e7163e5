package video.pose.app.album

import video.pose.app.album.imports.ImportJobRow
import video.pose.app.album.imports.ImportStored
import video.pose.app.interval.PoseV2Database
import video.pose.core.album.RunOrigin

/** True when the job row carries a stored plan or any source identity. */
fun ImportJobRow.isFileImport(): Boolean =
    ImportStored.plan(planJson) != null || sourceName != null || sourceSizeBytes != 0L ||
        sourceUri.isNotEmpty()

/**
 * True when [key]'s run came from an imported file.
 *
 * A file-import job row answers `true` and is cached in the RunSource table. Otherwise the cached
 * RunSource value is returned. Otherwise the stored run's own flag is used, falling back to
 * `false` when the run is a recording or has a plan row or a camera interval. A non-null answer
 * from that lookup is cached; `null` means no signal exists for the run.
 */
internal suspend fun PoseV2Database.fileImport(owner: String, key: ClipKey): Boolean? {
    val remembered = runSourceDao().source(owner, key.sessionId, key.runId)
    val job = importDao().jobOfRun(owner, key.sessionId, key.runId)
    // The job row is checked before the cached value, so a file-import job overrides a cached
    // false.
    if (job != null && job.isFileImport()) {
        // Writes only when the cache is missing or not already true.
        if (remembered?.fileImport != true) {
            runSourceDao().put(RunSourceRow(owner, key.sessionId, key.runId, true))
        }
        return true
    }
    if (remembered != null) return remembered.fileImport
    val run = RoomRiderAlbumStore(this).row(owner, key.sessionId, key.runId)?.run
    // The run's own flag wins; a recording origin, plan row or camera interval means not imported.
    val source = run?.fileImport
        ?: if (run?.origin == RunOrigin.RECORDING ||
            albumDao().planRow(owner, key.sessionId, key.runId) != null ||
            cameraJournalDao().interval(owner, key.sessionId, key.runId) != null
        ) false else null
    // A null answer is not cached, so later calls look again once a signal exists.
    if (source != null) {
        runSourceDao().put(RunSourceRow(owner, key.sessionId, key.runId, source))
    }
    return source
}
