package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    internal val owner: String,
    private val remote: RunMarksRemote,
) {
    // Pushes one page of pending edits, one request per edit, and records each outcome
    // locally. Returns false when the remote gives no usable answer.
    private suspend fun pushEdits(p: SpeechPrincipal): Boolean {
        requireCurrent(p)
        // The page size of 50 must match the full-page check at the end.
        val batch = dao.editsForPrincipal(owner, p.accountId, p.bindingVersion, 50)
        requireCurrent(p)
        for (e in batch) {
            // Rechecked around every suspending call, since the principal can change while one
            // waits.
            requireCurrent(p)
            val held = confirmed(dao, owner, e.riderId, e.sessionId, e.runId, e.markId) ?: continue
            requireCurrent(p)
            // Marks the server has never seen have nothing to edit yet.
            if (held.seq == 0L) continue
            val ops = listOf(
                if (e.status == "REMOVE_PENDING") RunMarkOp.Delete(
                    riderId = e.riderId, sessionId = e.sessionId, runId = e.runId, markId = e.markId,
                ) else RunMarkOp.Edit(
                    riderId = e.riderId, sessionId = e.sessionId, runId = e.runId, markId = e.markId,
                    operationId = e.operationId, expectedRevision = e.expectedRevision,
                    text = e.text, append = e.append,
                ),
            )
            requireCurrent(p)
            val results = remote.push(ops, p) ?: return false
            requireCurrent(p)
            // Only one op was sent, so any other number of results counts as no usable answer.
            val result = results.singleOrNull() ?: return false
            // An unavailable remote stops the page and leaves this edit pending, while other
            // errors are recorded as conflicts.
            if (result.error == "unavailable") return false
            principalTransaction(p) {
                replayPartialSuccess(results)
                // Re-read because the mark may have changed during the push; if it is gone, the
                // edit stays pending.
                val fresh = confirmed(dao, owner, e.riderId, e.sessionId, e.runId, e.markId) ?: return@principalTransaction
                requireCurrent(p)
                val accepted = result.error == null
                dao.putEdit(e.copy(
                    status = when {
                        accepted -> "DONE"
                        e.status == "REMOVE_PENDING" -> "REMOVE_CONFLICT"
                        else -> "CONFLICT"
                    },
                    error = result.error,
                ))
                val remoteMark = result.mark?.takeIf { it.full }
                // Only a full remote mark replaces the local one, and its seq falls back to the
                // held seq.
                val settled = remoteMark?.let { applied(fresh, it, result.seq ?: fresh.seq) } ?: fresh
                dao.put(settled.copy(
                    owner = confirmedMarksOwner(owner),
                    dirty = false,
                    pendingOperationId = null,
                    pendingText = null,
                    pendingError = null,
                ))
                // A clean, confirmed local copy is refreshed as well.
                dao.mark(owner, e.riderId, e.sessionId, e.runId, e.markId)
                    ?.takeIf { it.seq > 0L && !it.failed && !it.dirty }
                    ?.let {
                        dao.put(settled.copy(
                            owner = owner,
                            pendingOperationId = null,
                            pendingText = null,
                            pendingError = null,
                        ))
                    }
            }
        }
        // A full page means more edits may be waiting.
        if (batch.size == 50) poke()
        return true
    }

}
