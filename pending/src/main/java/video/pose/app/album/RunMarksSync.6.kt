package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    internal val owner: String,
    internal val wallMs: () -> Long,
) {
    private var mutationGeneration: Long? = null

    private fun applied(held: RunMarkRow, mark: RunMarkWire, seq: Long): RunMarkRow {
        // A mark is ignored when its seq or text revision is older than the held row's, or when it
        // would undelete a row at the same or an older seq.
        if (seq < held.seq || mark.textRevision < held.textRevision ||
            held.deleted && !mark.deleted && seq <= held.seq
        ) return held
        // A partial mark updates only seq, deletion and creator, keeping local content while
        // clearing the dirty and push-failure state.
        if (!mark.full) return held.copy(
            seq = seq,
            deleted = mark.deleted, creator = mark.creator,
            dirty = false,
            principalVersion = 0L,
            pushFailed = false,
        )
        // A full mark carries every content field; a missing required one is a server defect.
        return held.copy(
            cameraId = mark.cameraId!!,
            streamId = mark.streamId!!,
            sourcePtsUs = mark.sourcePtsUs!!,
            text = mark.text!!,
            drawing = mark.drawing,
            creator = mark.creator,
            deleted = mark.deleted,
            seq = seq,
            dirty = false,
            principalVersion = 0L,
            createdAtMs = mark.createdAtMs ?: held.createdAtMs,
            pushFailed = false,
            textRevision = mark.textRevision,
            // Audio metadata from the server replaces the local values; the row then awaits download.
            audioBytes = mark.audio?.bytes ?: held.audioBytes,
            audioSha256 = mark.audio?.sha256 ?: held.audioSha256,
            audioParts = mark.audio?.parts ?: held.audioParts,
            audioDurationMs = mark.audio?.durationMs ?: held.audioDurationMs,
            audioPreSkipSamples = mark.audio?.preSkipSamples ?: held.audioPreSkipSamples,
            audioState = if (mark.audio != null) "REMOTE" else held.audioState,
            autoAppended = mark.autoAppended,
            creatorAccount = mark.creatorAccount,
            anchorScope = mark.anchorScope ?: held.anchorScope,
        )
    }

    /**
     * Bumps the stored cursor generation when the batch contains at least one
     * successful partial (non-full) mark, and remembers the new generation.
     */
    internal suspend fun replayPartialSuccess(results: List<RunMarkResult>) {
        // Errored results and full marks never bump the generation.
        if (results.none { it.error == null && it.mark?.full == false }) return
        val cursor = getDao().cursor(owner)
        // A missing cursor yields generation 1; a stored generation of 4 becomes 5.
        val next = (cursor?.generation ?: 0L) + 1L
        getDao().putCursor(RunMarksCursorRow(owner, 0L, next, wallMs(), true))
        mutationGeneration = next
    }

    /**
     * Device, account and binding version must all match.
     */
    internal fun samePrincipal(row: RunMarkRow, principal: SpeechPrincipal): Boolean =
        principal.deviceId == owner &&
            row.principalAccount == principal.accountId &&
            row.principalVersion == principal.bindingVersion
}
