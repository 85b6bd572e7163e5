package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/**
 * Replays the answer, then settles each row of the group with the slice of
 * results that belongs to the ops it sent.
 */
internal fun runMarksPushSettle(
    sync: RunMarksSync,
    answered: List<RunMarkResult>,
    group: List<RunMarkRow>,
    principal: SpeechPrincipal,
): suspend () -> Unit = {
  sync.replayPartialSuccess(answered)
  var offset = 0
  for (row in group) {
    val ops = sync.opsOf(row)
    // Results follow op order: rows with 2, 0 and 3 ops take indices 0-1, none, 2-4; too few
    // results throws.
    val results = answered.subList(offset, offset + ops.size)
    offset += ops.size
    // A row that sent no ops has no results to settle.
    if (ops.isNotEmpty()) sync.settle(row, results, principal)
  }
}
