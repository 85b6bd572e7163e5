/*
 * Applies one journal update and then stores authority rows for the Stage E commands among the
 * accepted keys. The update must finish first, because each key's record is read back from the
 * journal afterwards. Each row is built by the camera and inserted into its authority, and only
 * newly stored rows go into the caller's list.
 */
package video.pose.app.control

import java.util.ArrayList

import video.pose.core.interval.CameraJournal
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CameraSnapshot
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.StageEProtocol

/**
 * Applies [wrapped] to the journal, then stores one accepted-run authority row for every accepted key whose
 * command carries a Stage E context. Newly recorded rows are appended to [committed].
 */
internal suspend fun <T> acceptanceRecordValue(
    scope: CameraJournalScope?,
    inner: CameraJournal,
    wrapped: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
    accepted: ArrayList<IntervalCommandKey>,
    camera: StageECamera,
    committed: ArrayList<CameraRunAuthorityRow>,
): T {
    // A null scope selects the unscoped update; otherwise the update is confined to the given
    // scope.
    val value =
        if (scope == null) {
            inner.update(wrapped)
        } else {
            inner.update(scope, wrapped)
        }
    for (key in accepted) {
        // Each key is read through its own single-key scope, so the record reflects the journal
        // after the update above.
        val current = inner.read(CameraJournalScope(commandKey = key))
        val record = current.commands[key]
        if (record == null || StageEProtocol.contextOf(record.command) == null) {
            continue
        }
        val row =
            camera.acceptanceRow(record)
                ?: error("e1 acceptance without its issuer key")
        when (camera.authority.insertAcceptedRun(row)) {
            CameraAuthority.Accepted.Recorded -> committed.add(row)
            // A duplicate insert is ignored and not added to committed, so the list holds only
            // rows this call newly stored; a conflict throws, leaving any rows already appended in
            // the list.
            CameraAuthority.Accepted.Duplicate -> Unit
            is CameraAuthority.Accepted.Conflict ->
                error("conflicting acceptance for ${row.runId}")
        }
    }
    return value
}
