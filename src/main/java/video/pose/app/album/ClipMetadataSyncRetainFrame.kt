package video.pose.app.album

import kotlinx.serialization.json.JsonNull
import video.pose.app.speech.SpeechPrincipal

/**
 * Persist one server frame unless a newer local or confirmed seq already exists.
 *
 * A dirty local row only records the confirmed value; otherwise the confirmed
 * value is installed and the local row is reset to the frame's seq. The read
 * binding is checked before and after the writes: if the principal, account,
 * generation or read fence changed meanwhile, [ClipMetadataSync.BindingChanged]
 * is thrown.
 */
internal suspend fun ClipMetadataSync.retainFrame(
    cameraId: String,
    key: ClipKey,
    frame: RemoteFrame,
    principal: SpeechPrincipal,
    account: String,
    epoch: Long,
) {
    // With no read fence on the frame, the binding holds only while cueReadAdmission is null.
    fun currentReadBinding() = currentPrincipal() == principal &&
        accountId() == account &&
        readGeneration() == epoch &&
        (frame.readFence?.let {
            it.principal == principal && it.generation == epoch && it.isCurrent()
        } ?: (cueReadAdmission == null))
    // A stale binding before any write drops the frame quietly; nothing needs undoing.
    if (!currentReadBinding()) return
    val item = ClipMetadataItems.frameItem(cameraId)
    val row = dao.sync(owner, key.sessionId, key.runId, item)
    val confirmed = dao.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, item)
    // Missing rows count as seq 0 and an equal seq is applied again: with row 5 and confirmed 7,
    // frame 6 is dropped and frame 7 kept.
    if (frame.seq < maxOf(row?.seq ?: 0L, confirmed?.seq ?: 0L)) return
    // Claim the frame before any metadata write can make it visible.
    SharedFrameOwnership.serverRow(owner, TrimKey(key, cameraId), frame.seq)
    // A null value is stored as a JsonNull tombstone.
    val value = frame.value?.encode() ?: JsonNull
    if (row?.dirty == true) recordConfirmed(item, key, value, frame.seq)
    else {
        installConfirmed(item, key, value, frame.seq)
        // Clears dirty and retryAtMs but keeps rev, starting from 0 for a new row.
        dao.put(ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, frame.seq, false, row?.rev ?: 0L, 0L))
    }
    // Writes have already happened here, so a lost binding throws instead of returning.
    if (!currentReadBinding()) throw ClipMetadataSync.BindingChanged()
}
