package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.serialization.json.JsonObject
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    private val db: PoseV2Database,
    /** The signed-in rider; `""` when there is none — see [owner]. */
    riderId: String,
    private val currentPrincipal: () -> SpeechPrincipal,
    private val readGeneration: () -> Long,
) {
    companion object

    /**
     * The cursor generation this pass expects to still find; `null` when there is none
     * to check.
     */
    private var mutationGeneration: Long? = null
    private var passReadGeneration: Long = 0

    private class PrincipalChanged : RuntimeException()

    /** Rounds attached to create ops, keyed by the marker's artifact key. */
    @Volatile
    private var roundExtensions: Map<List<String>, JsonObject> = emptyMap()

    /** The rider this data belongs to, or `""` when there is none. */
    internal val owner: String = riderId
    internal val dao: RunMarkDao get() = db.runMarkDao()

    internal suspend fun requireCurrent(principal: SpeechPrincipal) {
        // && binds tighter than ||, so the cursor is read only when an expected generation is set;
        // a missing cursor then counts as changed.
        if (currentPrincipal() != principal ||
            readGeneration() != passReadGeneration ||
            mutationGeneration != null && dao.cursor(owner)?.generation != mutationGeneration
        ) {
            throw PrincipalChanged()
        }
    }

    private suspend fun <T> principalTransaction(
        principal: SpeechPrincipal,
        block: suspend () -> T,
    ): T = db.withTransaction {
        // Checked both before and after the block, so a principal or generation change while the
        // block runs throws, and the exception rolls the transaction back.
        requireCurrent(principal)
        val result = block()
        requireCurrent(principal)
        result
    }

    /**
     * Expand one local row into the operations it currently owes. A row not yet synced
     * owes its create, followed by a delete when it has been removed since; a synced row
     * owes a delete once it is removed, and nothing otherwise.
     */
    internal fun opsOf(row: RunMarkRow): List<RunMarkOp> {
        val r = row.riderId
        val s = row.sessionId
        val n = row.runId
        val m = row.id
        val c = row.cameraId
        val st = row.streamId
        val pts = row.sourcePtsUs
        // createText, when set, wins over the current text.
        val t = row.createText ?: row.text
        val ann = row.drawing
        // Audio is attached only when audioBytes > 0; an unrecognised audioState falls back to
        // LOCAL instead of failing.
        val aud = if (row.audioBytes > 0) MarkAudio(
            bytes = row.audioBytes, sha256 = row.audioSha256, parts = row.audioParts,
            durationMs = row.audioDurationMs, stem = row.audioStem,
            state = runCatching { MarkAudioState.valueOf(row.audioState) }.getOrDefault(MarkAudioState.LOCAL),
            preSkipSamples = row.audioPreSkipSamples) else null
        // Rounds for the marker's family ride on the same create row.
        val create = run {
            val ridersFamily = artifactKey(row)
            // Null when no rounds are recorded for this key.
            val rounds = roundExtensions[ridersFamily]
            RunMarkOp.Create(r, s, n, m, c, st, pts, t, ann, aud, rounds)
        }
        val del = RunMarkOp.Delete(row.riderId, row.sessionId, row.runId, row.id)
        return when {
            // seq 0 marks a row not yet synced; if it was also deleted, the create still goes out
            // first and the delete follows.
            row.seq == 0L && !row.deleted -> listOf(create)
            row.seq == 0L -> listOf(create, del)
            row.deleted -> listOf(del)
            else -> emptyList()
        }
    }

}
