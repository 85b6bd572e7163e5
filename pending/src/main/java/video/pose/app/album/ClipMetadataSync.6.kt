package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.JsonElement
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class ClipMetadataSync private constructor(
    private val owner: String,
    private val db: PoseV2Database,
    private val api: ClipMetadataApi,
    private val accountId: () -> String?,
    private val retryScheduler: ClipMetadataRetryScheduler,
    private val upload: suspend () -> Unit,
    private val download: suspend () -> Unit,
    private val currentPrincipal: () -> SpeechPrincipal?,
    @Suppress("unused")
    private val ioDispatcher: CoroutineDispatcher,
    private val initialPullDelayMs: Long,
    private val periodicPullDelayMs: Long,
    private val reconcileWhenFresh: Boolean,
) {
    private suspend fun legacyFrames(account: String, principal: SpeechPrincipal) {
        // This runs once per owner. The done marker is written in the same transaction as the
        // dirty marks, so a BindingChanged throw rolls both back and the push is retried in full.
        if (FrameEdits.done(db, owner, "legacy_push")) return
        db.withTransaction {
            // Abort if the account or the principal was rebound since this push started.
            if (accountId() != account || currentPrincipal() != principal) throw BindingChanged()
            for (t in db.clipTrimDao().trims(owner)) {
                // Trims without frame JSON have nothing to push.
                if (t.frameJson == null) continue
                val item = ClipMetadataItems.frameItem(t.cameraId)
                val row = getDao().sync(owner, t.sessionId, t.runId, item)
                // Only items never pushed (no row, or a clean row with seq 0) are marked dirty.
                // Rows already dirty or holding a server seq are left as they are.
                if (row == null || (!row.dirty && row.seq == 0L)) {
                    getDao().markDirty(owner, ClipKey(t.sessionId, t.runId), item, dirty = true)
                }
            }
            // Checked again before marking the legacy push as done.
            if (accountId() != account || currentPrincipal() != principal) throw BindingChanged()
            FrameEdits.markDone(db, owner, "legacy_push")
        }
    }

    // Returns the frame edit that has to be reported as not kept, or null when there is
    // nothing to report for this answer.
    internal fun frameAnswer(
        asked: ClipMetadataSyncRow,
        sent: JsonElement,
        result: ClipMetadataPushResult,
        latest: Boolean,
        finalRefusal: Boolean,
    ): NotKept? {
        if (asked.owner != owner) return null
        // Answers for non-frame items are never reported here.
        val cameraId = ClipMetadataItems.frameCamera(asked.item) ?: return null
        val key = TrimKey(ClipKey(asked.sessionId, asked.runId), cameraId)
        return when (result) {
            is ClipMetadataPushResult.Written -> {
                if (frameWriteProved(result, asked.seq, sent)) {
                    SharedFrameOwnership.acked(owner, key, asked.rev, result.seq)
                    null
                } else {
                    val token = SharedFrameOwnership.tokenOf(owner, key, asked.rev)
                    SharedFrameOwnership.serverRow(owner, key, result.seq)
                    // A frame that cannot be decoded counts as different.
                    val same = try {
                        ClipMetadataItems.decodeFrame(result.value) == ClipMetadataItems.decodeFrame(sent)
                    } catch (_: Throwable) {
                        false
                    }
                    // Only the latest answer for an item is reported. An older rev whose server
                    // value differs only has its server row recorded.
                    if (latest && !same) {
                        NotKept(key, asked.item, asked.rev, token, false)
                    } else {
                        null
                    }
                }
            }

            is ClipMetadataPushResult.Refused -> if (latest && finalRefusal) {
                NotKept(key, asked.item, asked.rev, SharedFrameOwnership.tokenOf(owner, key, asked.rev), true)
            } else {
                null
            }
        }
    }

    /**
     * A refusal is final unless its error is "unknown_run". An "unknown_run" refusal becomes final
     * only when the held row already has a retry scheduled for that same error, so the first one
     * is treated as passing.
     */
    internal fun frameRefusalFinal(result: ClipMetadataPushResult.Refused, held: ClipMetadataSyncRow) =
        result.error != "unknown_run" || (held.retryAtMs != 0L && held.conflictError == "unknown_run")

    class BindingChanged : RuntimeException()

    // A frame edit the cloud did not keep, with the ownership token taken for its rev.
    class NotKept(
        val key: TrimKey,
        val item: String,
        val rev: Long,
        val token: String?,
        val refused: Boolean,
    )

    companion object {
        val UNREACHABLE_RETRY_MS = listOf(0L, 30_000L)
    }
}
