package video.pose.app.album

class RunVoiceoversSync(
    private val remote: RunVoiceoversRemote,
    private val owner: String,
    private val files: VoiceoverFiles,
    private val wallMs: () -> Long,
) {
    private suspend fun removeOne(asked: RunVoiceoverRow, fence: Fence): Boolean {
        if (!valid(fence) || !ownedBy(asked, fence.principal)) return false
        val reply = request(fence) {
            remote.delete(listOf(keyOf(asked)))
        } ?: return false
        // Exactly one key was sent, so exactly one answer is expected, and single() throws on any
        // other count.
        val answer = reply.single()
        guarded(fence) {
            // The row is read again because it may have changed or vanished while the request was
            // in flight. A vanished row leaves nothing to write.
            val held = reread(asked) ?: return@guarded
            val wire = answer.voiceover
            // Echo fidelity. Never let one remove erase a row the server kept.
            if (answer.key != keyOf(held) ||
                wire != null && (wire.key != keyOf(held) || !wire.deleted && !matches(held, wire))
            ) {
                // A delete answer's row is tombstoned or absent. A live same-key row is a
                // contradiction, and a contradiction marks unknown rather than deleting the user's voice.
                dao.put(
                    held.copy(
                        remoteDeleted = false,
                        unknown = true,
                    ),
                )
                return@guarded
            }
            when {
                // This is checked before the tombstone case, so "run_gone" wins even when a
                // tombstone is echoed.
                answer.error == "run_gone" -> clearRun(held)
                // A tombstone arrived, so the server settled.
                wire != null && wire.deleted -> {
                    val settled = held.copy(remoteSeq = wire.seq)
                    settledRemoved(settled)
                }
                // Any other failure is retried in ten minutes.
                answer.error != "forbidden" && answer.error != "channel_archived" -> dao.put(
                    held.copy(
                        nextAttemptMs = wallMs() + 600_000L,
                    ),
                )
                // The server refused the removal, so the row is kept locally.
                else -> dao.put(
                    held.copy(
                        // Without a local audio file the row falls back to FETCHED.
                        remoteState = if (files.audio(held.audioStem).isFile) held.state else "FETCHED",
                        deleted = false,
                        remoteDeleted = false,
                        nextAttemptMs = 0L,
                    ),
                )
            }
        }
        // True only means the request got an answer. Refused, contradicted and retried removals
        // return true as well.
        return true
    }

    /**
     * Writes [candidate] under the published owner, unless the published row already has
     * the same or a newer sequence.
     */
    private suspend fun publishConfirmed(candidate: RunVoiceoverRow) {
        val published = dao.row(
            voiceoverPublishedOwner(owner),
            candidate.riderId,
            candidate.sessionId,
            candidate.runId,
            candidate.id,
        )
        // With published seq 7, a candidate with seq 7 writes nothing and one with seq 8 replaces
        // it.
        if (published != null && published.seq >= candidate.seq) return
        dao.put(
            candidate.copy(
                owner = voiceoverPublishedOwner(owner),
            ),
        )
    }
}
