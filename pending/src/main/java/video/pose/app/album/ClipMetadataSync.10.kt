package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ClipMetadataSync private constructor(
    private val owner: String,
) {
    /**
     * Records a confirmed value unless a row with the same or a newer seq is already stored.
     */
    internal suspend fun recordConfirmed(item: String, key: ClipKey, value: JsonElement, seq: Long, receipt: JsonObject? = null) {
        val ownerId = confirmedMetadataOwner(owner)
        val current = getDao().sync(ownerId, key.sessionId, key.runId, item)
        // An equal seq is also skipped, so replaying the same confirmation leaves the stored row
        // unchanged.
        if (current != null && current.seq >= seq) return
        val journalDao = getDao()
        val row =
            ClipMetadataSyncRow(
                owner = ownerId, sessionId = key.sessionId, runId = key.runId, item = item, seq = seq,
                pending = false, updatedAtMs = 0L, changedAtMs = 0L,
                valueJson = value.toString(), receiptJson = receipt?.toString(),
            )
        journalDao.put(row)
    }

    /**
     * Runs a remote install call but makes it unable to throw. Cancellation and BindingChanged
     * are rethrown; any other exception is absorbed and the value is stored on a legacy-owner row
     * with lastError "invalid_remote_value". Returns true when the remote truth was installed,
     * false when it was absorbed.
     */
    internal suspend fun guardedRemote(fence: Fence, item: String, key: ClipKey, valueJson: String, seq: Long, receipt: JsonObject?, install: suspend () -> Unit): Boolean {
        try {
            install()
            return true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (changed: BindingChanged) {
            throw changed
        } catch (e: Exception) {
            val dao = getDao()
            // The failed value is kept under the legacy owner of the fence's account, not the
            // confirmed owner, with pending false.
            val raw =
                ClipMetadataSyncRow(
                    owner = legacyOwner(fence.account),
                    sessionId = key.sessionId,
                    runId = key.runId,
                    item = item,
                    seq = seq,
                    pending = false,
                    updatedAtMs = 0L,
                    changedAtMs = 0L,
                    valueJson = valueJson,
                    lastError = "invalid_remote_value",
                    receiptJson = receipt?.toString(),
                )
            dao.put(raw)
            return false
        }
    }

    /**
     * Installs an answered remote value as confirmed, guarded by guardedRemote.
     */
    internal suspend fun installAnswered(
        fence: Fence,
        item: String,
        key: ClipKey,
        value: JsonElement,
        seq: Long,
        receipt: JsonObject? = null,
        readFence: Fence? = null,
    ) {
        // The fence only chooses the owner of a failure row, while readFence is what the install
        // receives.
        guardedRemote(fence, item, key, value.toString(), seq, receipt) {
            installConfirmed(
                item,
                key,
                value,
                seq,
                receipt = receipt,
                fence = readFence,
            )
        }
    }

    private class BindingChanged : RuntimeException()
}
