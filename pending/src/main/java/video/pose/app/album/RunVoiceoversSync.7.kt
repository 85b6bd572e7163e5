package video.pose.app.album

class RunVoiceoversSync(
    private val owner: String,
    private val remote: RunVoiceoversRemote,
    private val files: VoiceoverFiles,
    private val wallMs: () -> Long,
    private val capacity: (Long) -> Boolean,
) {
    enum class Pass {
        UNREACHABLE,
        DONE,
        MORE,
    }

    private suspend fun pull(fence: Fence): Pass {
        // A failed local read yields MORE (retry later), while a failed remote request below
        // yields UNREACHABLE.
        val start = guarded(fence) { getDao().cursor(owner) } ?: return Pass.MORE
        if (!valid(fence)) return Pass.MORE
        var after = start.seq
        var round = 0
        val generation = start.generation
        // At most 40 pages per pass.
        while (round < 40) {
            if (!valid(fence)) return Pass.MORE
            val got: VoiceoversPage? = request(fence) { remote.pull(after) }
            if (got == null) return Pass.UNREACHABLE
            // Estimated local bytes for the page: a fixed overhead plus a share per item.
            if (got.items.isNotEmpty() && !capacity(got.items.size * 1536L + 16_384L)) return Pass.UNREACHABLE
            val done = guarded(fence) {
                val current = getDao().cursor(owner)
                // A missing cursor or a new generation means the sync was reset meanwhile;
                // returning it unchanged writes no rows and is caught below.
                if (current == null || current.generation != generation) return@guarded current
                if (!valid(fence)) return@guarded current
                for (item in got.items) {
                    val key = item.key
                    val held = getDao().row(voiceoverPublishedOwner(owner), key.riderId, key.sessionId, key.runId, key.id)
                    // Rows already at or past this item's seq are left alone, so replaying a page
                    // after a retry writes nothing twice.
                    if (held != null && held.seq >= item.seq) continue
                    // A remote delete of a held row also clears its dirty flag.
                    if (item.deleted && held != null) {
                        getDao().put(held.copy(
                            deleted = true, seq = item.seq,
                            dirty = false,
                        ))
                        continue
                    }
                    if (held != null) {
                        // A caption only replaces the held one when its revision is not older.
                        val caption = if (item.captionRevision < held.captionRevision) held.caption
                        else item.caption ?: held.caption
                        // The revision never goes backwards, even when the held caption is kept.
                        val revision = maxOf(item.captionRevision, held.captionRevision)
                        // A page without a presentation kind keeps the one held.
                        val presentationKind = item.presentationKind ?: held.presentationKind
                        // Nothing is written when seq, face, caption and presentation kind all
                        // match the held row.
                        if (held.seq == item.seq && held.faceJson == item.face?.json()?.toString() && held.caption == caption && held.presentationKind == presentationKind) continue
                        getDao().put(held.copy(
                            deleted = item.deleted,
                            seq = item.seq,
                            faceJson = item.face?.json()?.toString(),
                            caption = caption,
                            captionRevision = revision,
                            presentationKind = presentationKind,
                        ))
                    } else {
                        // An unknown item for which finallyDeletedHere holds is not inserted.
                        if (finallyDeletedHere(item)) continue
                        getDao().put(RunVoiceoverRow(
                            voiceoverPublishedOwner(owner),
                            key.riderId,
                            key.sessionId,
                            key.runId,
                            key.id,
                            item.creator,
                            item.cameraId,
                            "FETCHED",
                            null,
                            null,
                            item.durationMs,
                            item.audioBytes,
                            item.audioSha256,
                            files.stem(voiceoverPublishedOwner(owner), key),
                            null,
                            item.deleted,
                            item.seq,
                            false,
                            null,
                            0L,
                            false,
                            0,
                            wallMs(),
                            faceJson = item.face?.json()?.toString(),
                            caption = item.caption ?: "",
                            captionRevision = item.captionRevision,
                            presentationKind = item.presentationKind,
                        ))
                    }
                }
                current.copy(seq = got.upTo, more = got.more)
                    .also { getDao().putCursor(it) }
            } ?: return Pass.MORE
            // The cursor moved to another generation meanwhile: reschedule rather than claim DONE.
            if (done.generation != generation) return Pass.MORE
            if (!valid(fence)) return Pass.MORE
            if (!got.more) return Pass.DONE
            after = got.upTo
            round++
        }
        // After 40 pages the pass stops with MORE so the caller schedules another.
        return Pass.MORE
    }
}
