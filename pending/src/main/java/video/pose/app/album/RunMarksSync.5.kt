package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    private val owner: String,
    private val wallMs: () -> Long,
) {

    /**
     * Settles the local row [asked] against the results its batch returned. A `run_gone` anywhere drops
     * every mark of the run. A mark reported deleted turns the row into a tombstone. Otherwise the last
     * result decides by its operation. `forbidden`/`channel_archived` on a delete revert to the server's
     * view, and other misses back off for ten minutes.
     */
    suspend fun settle(asked: RunMarkRow, results: List<RunMarkResult>, principal: SpeechPrincipal) {
        val held = getDao().mark(owner, asked.riderId, asked.sessionId, asked.runId, asked.id) ?: return
        requireCurrent(principal)
        // Only rows of the current principal are settled.
        if (!samePrincipal(held, principal)) return
        // Read once, so both retry delays share one base, e.g. now 1_000_000 gives notBefore
        // 1_600_000.
        val now = wallMs()
        // results must not be empty: last() throws on an empty list, and this runs before any
        // other check. The last result is the row's own operation.
        val own = results.last()
        // run_gone is checked before the deleted check, so it wins over every other outcome in the
        // batch.
        if (results.any { it.error == "run_gone" }) {
            getDao().deleteOfRun(owner, asked.riderId, asked.sessionId, asked.runId)
            return
        }
        // Any result in the batch counts, not only the last one.
        val relabel = results.firstOrNull { it.mark?.deleted == true }
        if (relabel != null) {
            // The server reports the mark deleted.
            val movedTo = relabel.seq ?: 0L
            if (asked.seq == 0L && !asked.deleted && held.seq == 0L && !held.deleted) {
                // Never stored upstream: park the row, then record a confirmed tombstone unless a newer
                // confirmed row already exists.
                getDao().put(held.copy(dirty = false, notBefore = 0L, rejected = true))
                val confirmed = confirmed(getDao(), owner, held.riderId, held.sessionId, held.runId, held.id)
                // Only a strictly newer confirmed seq is kept. An equal seq is overwritten by the
                // tombstone.
                if (confirmed != null && confirmed.seq > movedTo) return
                getDao().put(
                    held.copy(
                        owner = confirmedMarksOwner(owner),
                        text = "",
                        primeZone = null,
                        deleted = true,
                        seq = movedTo,
                        dirty = false,
                        rejected = false,
                        shapeZone = null,
                        cameraId = null,
                        frameId = null,
                        label = "",
                        moveChannel = null,
                        movedAt = 0L,
                    ),
                )
            } else {
                getDao().put(
                    held.copy(
                        text = "",
                        primeZone = null,
                        deleted = true,
                        seq = relabel.seq ?: held.seq,
                        dirty = false,
                        notBefore = 0L,
                        rejected = false,
                    ),
                )
            }
            return
        }
        // Used only by the delete branch, to see whether an earlier create in the same batch was
        // refused.
        val creating = results.firstOrNull { it.op is RunMarkOp.Create }
        when (own.op) {
            is RunMarkOp.Edit, is RunMarkOp.Draw -> Unit
            is RunMarkOp.Create -> {
                val error = own.error
                if (error == null) {
                    val created = own.mark ?: return
                    // Falls back to the held seq when the result carries none.
                    val seq = own.seq ?: held.seq
                    if (held.deleted && held.dirty) {
                        // Erased during the create: keep the pending delete and only take over the
                        // server's creator and seq.
                        getDao().put(held.copy(creator = created.creator, seq = seq, notBefore = 0L))
                        return
                    }
                    getDao().put(applied(held, created, seq))
                } else {
                    when (error) {
                        "unavailable" -> getDao().put(held.copy(notBefore = now + 600_000L))
                        else -> if (held.deleted) {
                            // The local delete wins: drop the row instead of retrying the create.
                            getDao().delete(owner, held.riderId, held.sessionId, held.runId, held.id)
                        } else {
                            // The create was refused: park the row.
                            getDao().put(held.copy(dirty = false, notBefore = 0L, rejected = true))
                        }
                    }
                }
            }
            is RunMarkOp.Delete -> {
                val error = own.error
                if (error == null) {
                    // A delete that went through needs no further write.
                } else when (error) {
                    "forbidden", "channel_archived" -> {
                        // The delete did not take: use the server's full view if it sent one, otherwise
                        // revert the local delete.
                        val current = own.mark
                        getDao().put(
                            if (current != null && current.full) applied(held, current, held.seq)
                            else held.copy(deleted = false, dirty = false, notBefore = 0L),
                        )
                    }
                    else -> if (creating?.error in setOf("invalid_camera", "too_many")) {
                        // The create was refused, so nothing upstream is left to delete.
                        getDao().delete(owner, held.riderId, held.sessionId, held.runId, held.id)
                    } else {
                        // Retry the delete later.
                        getDao().put(held.copy(notBefore = now + 600_000L))
                    }
                }
            }
        }
    }

}
