/*
 * Builds a suspend batch fetch of up to 50 dirty marks for the principal's account and binding
 * version, stamping unsent rows with the current wall time.
 */
package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

private const val PUSH_LIMIT = 50

private fun RunMarkRow.sent(adopt: Long): RunMarkRow =
    copy(sentAtMs = adopt)

/** 取一批待推送的标记；从未发送过的行先盖上当前时间并写回。 */
internal fun RunMarksSync.pushBatch(principal: SpeechPrincipal): suspend () -> List<RunMarkRow> =
    {
        val now = wallMs()
        dao.dirtyForPrincipal(owner, now, principal.accountId, principal.bindingVersion, PUSH_LIMIT)
            .map { row ->
                if (row.seq == 0L && row.sentAtMs == null) {
                    row.sent(now).also { dao.put(it) }
                } else {
                    row
                }
            }
    }
