package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

internal class RunMarksSync(
    private val owner: String,
    private val remote: RunMarksRemote,
    private val wallMs: () -> Long,
    /** Whether this many more bytes may be stored. */
    private val capacity: (Long) -> Boolean,
    private val limits: RunMarkStorage.Limits,
) {
    /** Why a pass stopped. */
    enum class Pass { UNREACHABLE, DONE, MORE }

    /**
     * Reads pages of marks from the remote side, applies them to the local store
     * under the principal's transaction, and advances the stored cursor.
     */
    private suspend fun pull(principal: SpeechPrincipal): Pass {
        val cursor = principalTransaction(principal) {
            val held = dao.cursor(owner)
            when {
                // With no stored cursor, paging starts at seq 0 in generation 0.
                held == null -> RunMarksCursorRow(owner, 0, 0, wallMs()).also { dao.putCursor(it) }
                // A cursor reset more than a day ago restarts from zero under a new generation.
                wallMs() - held.resetAtMs >= 86_400_000L ->
                    RunMarksCursorRow(owner, 0, held.generation + 1, wallMs()).also { dao.putCursor(it) }
                else -> held
            }
        }
        // Pages are applied only while the stored cursor keeps this generation.
        var after = cursor.seq
        var generation = cursor.generation
        repeat(40) { // bounded number of pages per pass
            requireCurrent(principal)
            val page = remote.pull(after, principal) ?: return Pass.UNREACHABLE
            // The remote call suspends, so the principal is checked again before anything is
            // written.
            requireCurrent(principal)
            // A page that goes backwards, or claims more without moving past the cursor, would
            // make the next request repeat the same one, so the pass stops.
            if (page.upTo < after || (page.more && page.upTo == after)) return Pass.UNREACHABLE // no progress
            // Estimated bytes of the page's full rows plus 16 KiB slack; without
            // capacity for them nothing is applied and the pass ends.
            val pageBytes = 16L * 1024 + page.items.sumOf {
                if (it.mark.full) RunMarkStorage.rowBytes(it.mark.text!!, it.mark.drawing) else 0L
            }
            // An empty page skips the capacity check so that its upTo can still advance the
            // cursor.
            if (page.items.isNotEmpty() && !capacity(pageBytes)) return Pass.DONE
            val outcome = principalTransaction(principal) {
                // Re-read under the transaction; a generation change discards the page.
                val txnCursor = dao.cursor(owner) ?: return@principalTransaction (null to false)
                if (txnCursor.generation != generation) return@principalTransaction (txnCursor to false)
                val current = txnCursor
                val txnBudget = RunMarkStorage.budget(dao, owner, limits)
                var through = current.seq
                var admissionStopped = false
                for (item in page.items) {
                    val held = dao.mark(owner, item.riderId, item.sessionId, item.runId, item.mark.id)
                    // Full marks that are not finally deleted here also update the
                    // confirmed projection.
                    if (item.mark.full && !finallyDeletedHere(item)) {
                        val confirmedOwner = confirmedMarksOwner(owner)
                        val confirmedHeld = dao.mark(
                            confirmedOwner, item.riderId, item.sessionId, item.runId, item.mark.id,
                        )
                        // An equal seq still rewrites, so a replayed page reapplies the same
                        // values.
                        val newConfirmed =
                            confirmedHeld == null || confirmedHeld.seq <= item.seq
                        // Budget is charged only for a confirmed row that does not exist yet;
                        // rewriting an existing one costs nothing here.
                        if (confirmedHeld == null &&
                            !txnBudget.take(RunMarkStorage.rowBytes(
                                item.mark.text!!, item.mark.drawing))
                        ) { admissionStopped = true; break }
                        // A newer confirmed truth must never be erased by an older
                        // in-flight page.
                        if (newConfirmed) {
                            dao.put(RunMarkRow(
                                dbOwner = confirmedOwner, riderId = item.riderId,
                                sessionId = item.sessionId, runId = item.runId,
                                markId = item.mark.id, cameraId = item.mark.cameraId!!,
                                streamId = item.mark.streamId!!, sourcePtsUs = item.mark.sourcePtsUs!!,
                                text = item.mark.text!!, drawing = item.mark.drawing,
                                creator = item.mark.creator, deleted = item.mark.deleted,
                                seq = item.seq, dirty = false, sentAtMs = null,
                                attempts = 0,
                                createdAtMs = item.mark.createdAtMs ?: confirmedHeld?.createdAtMs
                                    ?: wallMs(),
                                textRevision = item.mark.textRevision,
                                audioBytes = item.mark.audio?.bytes ?: 0,
                                audioSha256 = item.mark.audio?.sha256.orEmpty(),
                                audioParts = item.mark.audio?.parts ?: 0,
                                audioDurationMs = item.mark.audio?.durationMs ?: 0,
                                audioPreSkipSamples = item.mark.audio?.preSkipSamples ?: 0,
                                audioStem = if (confirmedHeld != null &&
                                    confirmedHeld.audioSha256 == item.mark.audio?.sha256)
                                    confirmedHeld.audioStem.orEmpty() else "",
                                audioState = if (item.mark.audio != null) "REMOTE" else "NONE",
                                autoAppended = item.mark.autoAppended,
                                creatorAccount = item.mark.creatorAccount,
                                anchorScope = item.mark.anchorScope
                                    ?: confirmedHeld?.anchorScope ?: "moment",
                            ))
                        }
                    }
                    // Older items, failed rows and rows with pending local edits are passed over,
                    // but the cursor still moves past them.
                    if (held != null && held.seq > item.seq) { through = item.seq; continue } // local row is newer
                    if (held != null && held.failed) { through = item.seq; continue }
                    if (held != null && held.dirty) {
                        // A confirmed tombstone of our own deleted row clears its text.
                        if (samePrincipal(held, principal) && held.deleted &&
                            item.mark.deleted && item.mark.full
                        ) {
                            dao.put(held.copy(text = "", drawing = null, seq = item.seq, dirty = false, attempts = 0))
                        }
                        through = item.seq // local changes pending
                        continue
                    }
                    // Partial marks, deletions of rows never stored here, and live marks that were
                    // finally deleted here leave no local row.
                    if (!item.mark.full || (item.mark.deleted && held == null) ||
                        (!item.mark.deleted && finallyDeletedHere(item))) {
                        through = item.seq // no visible row here
                        continue
                    }
                    // A new row must fit the budget; otherwise the page stops here.
                    if (held == null && !txnBudget.take(RunMarkStorage.rowBytes(
                            item.mark.text!!, item.mark.drawing))) {
                        admissionStopped = true
                        break
                    }
                    // The server values replace the row, but pending edit state, sentAtMs,
                    // createText and the principal fields are carried over from the held row.
                    dao.put(RunMarkRow(
                        dbOwner = owner, riderId = item.riderId, sessionId = item.sessionId,
                        runId = item.runId, markId = item.mark.id, cameraId = item.mark.cameraId!!,
                        streamId = item.mark.streamId!!, sourcePtsUs = item.mark.sourcePtsUs!!,
                        text = item.mark.text!!, drawing = item.mark.drawing,
                        creator = item.mark.creator, deleted = item.mark.deleted,
                        seq = item.seq, dirty = false, sentAtMs = held?.sentAtMs, attempts = 0,
                        // Server time, else the stored time, else now.
                        createdAtMs = item.mark.createdAtMs ?: held?.createdAtMs ?: wallMs(),
                        textRevision = item.mark.textRevision,
                        editText = held?.editText, editBaseRevision = held?.editBaseRevision ?: 0,
                        editId = held?.editId, editError = held?.editError,
                        audioBytes = item.mark.audio?.bytes ?: 0,
                        audioSha256 = item.mark.audio?.sha256 ?: "",
                        audioParts = item.mark.audio?.parts ?: 0,
                        audioDurationMs = item.mark.audio?.durationMs ?: 0,
                        audioPreSkipSamples = item.mark.audio?.preSkipSamples ?: 0,
                        // The local audio copy is kept only for the same digest.
                        audioStem = if (held != null &&
                            held.audioSha256 == item.mark.audio?.sha256) held.audioStem.orEmpty()
                        else "",
                        audioState = if (item.mark.audio != null) "REMOTE" else "NONE",
                        autoAppended = item.mark.autoAppended,
                        createText = held?.createText,
                        principalAccount = held?.principalAccount,
                        creatorAccount = item.mark.creatorAccount,
                        principalVersion = held?.principalVersion ?: 0,
                        anchorScope = item.mark.anchorScope ?: held?.anchorScope ?: "moment",
                    ))
                    through = item.seq
                }
                // On an admission stop the cursor holds the last handled item and stays marked as
                // having more. For example, with items 101, 105 and 110, an upTo of 120, and 110
                // refused, seq becomes 105. Otherwise it jumps to upTo, which may lie past the
                // last item.
                val finalCursor = current.copy(
                    seq = if (admissionStopped) through else page.upTo,
                    more = admissionStopped || page.more,
                )
                dao.putCursor(finalCursor)
                finalCursor to admissionStopped
            }
            // A missing cursor means there is nothing to advance, so the pass ends.
            val applied = outcome.first ?: return Pass.DONE
            // The stored cursor moved to another generation, so paging restarts from its seq. This
            // still uses up one of the 40 iterations.
            if (applied.generation != generation) {
                after = applied.seq
                generation = applied.generation
                return@repeat
            }
            // An admission stop or the last page ends the pass; otherwise the next page starts at
            // upTo.
            if (outcome.second || !page.more) return Pass.DONE
            after = page.upTo
        }
        // Forty pages were applied and the remote still reports more, so the caller may run
        // another pass.
        return Pass.MORE
    }
}
