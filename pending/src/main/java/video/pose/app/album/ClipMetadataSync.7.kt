package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import video.pose.app.interval.PoseV2Database

internal class ClipMetadataSync(
    internal val db: PoseV2Database,
    internal val owner: String,
) {
    /**
     * This set is only touched while holding its own lock.
     */
    private val toldIntents = LinkedHashSet<String>()

    /** A frame override the server did not persist; [refused] marks one the server refused. */
    private class NotKept(
        val key: TrimKey,
        val item: String,
        val rev: Long,
        val token: String?,
        val refused: Boolean,
    )

    /** Settle a row the server refused: install the confirmed value (or clear the local one when
     *  none is installed), then store the row with the confirmed seq and the refusal's error. */
    internal suspend fun settleRefusedFrame(
        fence: Fence,
        held: ClipMetadataSyncRow,
        result: ClipMetadataPushResult.Refused,
    ) {
        val key = ClipKey(held.sessionId, held.runId)
        // The confirmed value is recorded only when the refusal carries both a value and a seq.
        result.value?.let { value -> result.seq?.let { seq -> recordConfirmed(held.item, key, value, seq) } }
        val rebuilt = dao.sync(confirmedMetadataOwner(owner), held.sessionId, held.runId, held.item)
        val confirmed = rebuilt?.retainedValueJson
        val installed = rebuilt != null && confirmed != null &&
            guardedRemote(fence, held.item, key, confirmed, rebuilt.seq, null) {
                apply(held.item, key, Json.parseToJsonElement(confirmed))
            }
        if (!installed) {
            // No confirmed value was installed: clear the local value.
            apply(held.item, key, JsonNull)
        }
        dao.put(
            held.copy(
                seq = rebuilt?.seq ?: 0L,
                pending = false,
                retryAt = 0L,
                inFlight = false,
                pushId = null,
                error = result.error,
            )
        )
    }

    /** Report each override the server did not keep, once per intent; refused ones are also
     *  reported to [SharedFrameOwnership]. Only the latest 256 intents are remembered. */
    private fun afterCommit(notKept: List<NotKept>) {
        for (item in notKept) {
            if (item.refused) SharedFrameOwnership.refused(owner, item.key, item.rev)
            // NUL separators keep the fields from running together, so ("ab","c") and ("a","bc")
            // give different keys.
            val intentKey = "${item.key.clip.sessionId}\u0000${item.key.clip.runId}\u0000${item.item}\u0000${item.rev}"
            val shouldTell = synchronized(toldIntents) {
                val shouldTell = toldIntents.add(intentKey)
                // Insertion order makes first() the oldest intent, so the set is trimmed to the
                // newest 256.
                while (toldIntents.size > 256) toldIntents.remove(toldIntents.first())
                shouldTell
            }
            if (shouldTell) {
                FrameSaveOutcomes.notSaved(FrameNotSaved(owner, item.key, item.token))
            }
        }
    }


    /** A frame item's recorded edit time, floored to 1. Null for a non-frame item. */
    internal fun editedAt(row: ClipMetadataSyncRow): Long? =
        ClipMetadataItems.frameCamera(row.item)?.let { camera ->
            (FrameEdits.of(db, owner, TrimKey(ClipKey(row.sessionId, row.runId), camera)) ?: 0L).coerceAtLeast(1L)
        }

    /** Record a frame item's edit time. A no-op for a non-frame item or a null time. */
    internal fun frameEdited(sessionId: String, runId: String, item: String, at: Long?) {
        val camera = ClipMetadataItems.frameCamera(item) ?: return
        if (at != null) FrameEdits.put(db, owner, TrimKey(ClipKey(sessionId, runId), camera), at)
    }

    /** Group prepared pushes so each request stays within 196608 encoded bytes. */
    private fun groups(prepared: List<Prepared>): List<List<Prepared>> {
        val groups = mutableListOf<List<Prepared>>()
        var current = mutableListOf<Prepared>()
        var bytes = PUSH_ENVELOPE_BYTES
        for (prepared in prepared) {
            val itemBytes = clipMetadataPushItemBytes(prepared.push())
            // A group is closed only when it already holds an item, so a lone item over the limit
            // still goes out alone. The +1 counts the comma that separates items.
            if (current.isNotEmpty() && bytes + itemBytes + 1 > 196608) {
                groups += current
                current = mutableListOf()
                bytes = PUSH_ENVELOPE_BYTES
            }
            current += prepared
            bytes += itemBytes + 1
        }
        if (current.isNotEmpty()) groups += current
        return groups
    }

    private companion object {
        /**
         * The request JSON with empty values is 35 characters long, and every group's byte count
         * starts from it.
         */
        val PUSH_ENVELOPE_BYTES = """{"pushId":"","baseSeq":,"items":[]}""".length
    }
}
