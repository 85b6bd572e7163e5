package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/** Re-reads each mark of the group and stores it again if it still belongs to [principal]. */
internal fun runMarksPushGroup(
    group: List<RunMarkRow>,
    sync: RunMarksSync,
    principal: SpeechPrincipal,
): suspend () -> Unit = {
  for (row in group) {
    // Fresh read, so later edits are what get stored; missing marks are skipped.
    val cur = sync.dao.mark(sync.owner, row.riderId, row.sessionId, row.runId, row.id)
    if (cur != null) {
      sync.requireCurrent(principal)
      if (sync.samePrincipal(cur, principal)) {
        // The stored deleted flag is kept as it is.
        sync.dao.put(cur)
      }
    }
  }
}
