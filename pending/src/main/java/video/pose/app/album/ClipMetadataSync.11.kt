package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ClipMetadataSync internal constructor(
    internal val owner: String,
) {
    /**
     * Installs a confirmed metadata value. Applies and records it when it is newer than both the
     * serving row and the confirmed row; otherwise, for an already confirmed sequence, restores the
     * retained note value and queues a cue proof. Returns whether a new value was installed.
     */
    internal suspend fun installConfirmed(
        item: String,
        key: ClipKey,
        value: JsonElement,
        seq: Long,
        editor: ClipNoteEditor,
        editorKnown: Boolean,
        receipt: JsonObject,
        readFence: Fence?,
    ): Boolean {
        // Confirmed rows are stored under a separate owner key from serving rows.
        val confirmed = dao.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, item)
        val local = dao.sync(owner, key.sessionId, key.runId, item)
        // Installs when seq is at least the serving row's (missing counts as 0) and strictly above
        // the confirmed row's, so equal seq re-delivery falls through.
        if (seq >= (local?.seq ?: 0L) && (confirmed == null || confirmed.seq < seq)) {
            apply(item, key, value, editor, editorKnown)
            recordConfirmed(item, key, value, seq, receipt)
            readFence?.let { queueCueProof(it, key, item, value, seq) }
            return true
        }
        // A repeat of the confirmed seq reapplies only the retained note value, and only when the
        // editor is known.
        if (confirmed != null && confirmed.seq == seq && item == "note" && editorKnown) {
            confirmed.retainedValueJson
                ?.let { Json.parseToJsonElement(it) }
                ?.let { apply(item, key, it, editor, editorKnown = true) }
        }
        // A repeated confirmed seq still gets a cue proof without reinstalling.
        if (confirmed != null && confirmed.seq == seq) readFence?.let { queueCueProof(it, key, item, value, seq) }
        return false
    }
}
