package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/**
 * Re-reads each broken mark; one still owned by [principal] is removed if it was
 * deleted, otherwise it is stored again flagged as broken.
 */
internal fun runMarksPushBroken(
    broken: List<RunMarkRow>,
    sync: RunMarksSync,
    principal: SpeechPrincipal,
): suspend () -> Unit = {
  for (row in broken) {
    // Fresh read; a mark no longer stored is skipped.
    val cur = sync.dao.mark(sync.owner, row.riderId, row.sessionId, row.runId, row.id)
    if (cur != null) {
      sync.requireCurrent(principal)
      if (sync.samePrincipal(cur, principal)) {
        // A deleted mark is removed outright; any other is stored broken with deleted cleared.
        if (cur.deleted) sync.dao.delete(sync.owner, cur.riderId, cur.sessionId, cur.runId, cur.id)
        else sync.dao.put(cur.copy(deleted = false, failed = true))
      }
    }
  }
}
