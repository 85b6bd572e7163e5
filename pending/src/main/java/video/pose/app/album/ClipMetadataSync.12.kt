package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import video.pose.app.interval.PoseV2Database

// This excerpt is one part of ClipMetadataSync. It holds the queueing of cue proofs,
// which checks a stored cue row against the value just written and records a match.
// Members used here but declared in other parts:
//   companion object val UNREACHABLE_RETRY_MS: List<Long>
//   fun getDao(): ClipMetadataDao
//   suspend fun sync(background: Boolean): Boolean
//   suspend fun installConfirmed(...): Boolean
//   suspend fun valueOf(row: ClipMetadataSyncRow): JsonElement
//   private class CueObservation
//   class Fence
class ClipMetadataSync internal constructor(
    internal val db: PoseV2Database,
    internal val owner: String,
    internal val cueReadAdmission: CueReadAdmission? = null,
) {
    /**
     * While this is null, proofs are dropped without error, because the add only runs on a
     * non-null queue.
     */
    private var cueProofQueue: MutableList<CueObservation>? = null

    private suspend fun queueCueProof(
        fence: Fence,
        key: ClipKey,
        item: String,
        value: JsonElement,
        seq: Long,
    ) {
        if (cueReadAdmission == null || !item.startsWith("cue:")) return
        if (key == ClipMetadataItems.CUE_KEY) return

        val dao = getDao()
        val storedOwner = confirmedMetadataOwner(owner)
        val row = dao.sync(
            storedOwner,
            key.sessionId,
            key.runId,
            item,
        ) ?: return
        val storedJson = row.retainedValueJson ?: return
        val stored = runCatching {
            Json.parseToJsonElement(storedJson)
        }.getOrNull()
        // A proof needs the stored row to carry the same seq and an equal value; stored JSON that
        // fails to parse counts as a mismatch, so nothing is queued.
        if (stored == null || row.seq != seq || stored != value) return

        // The shared cue value must also equal the written value before anything is queued.
        val storedCue = SharedCueMetadata.valueOf(db, owner, key, item)
        if (storedCue == value) {
            cueProofQueue?.add(CueObservation(fence, key, item, value, seq))
        }
    }
}
