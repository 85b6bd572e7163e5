package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/**
 * Flags [item] of [key] as changed here so the metadata sync pushes it: a new row starts at seq 0
 * and revision 1, an existing one gets the next revision; both are due at once. A [principal]
 * records whose edit it is.
 */
internal suspend fun ClipMetadataDao.markDirty(
    owner: String,
    key: ClipKey,
    item: String,
    dirty: Boolean = true,
    principal: SpeechPrincipal? = null,
) {
    val row = sync(owner, key.sessionId, key.runId, item)
        ?: ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, 0L, false, 0L, 0L)
    put(
        row.copy(
            dirty = dirty || row.dirty,
            rev = row.rev + 1,
            retryAtMs = 0L,
            principalAccount = principal?.accountId ?: row.principalAccount,
            principalBindingVersion = principal?.bindingVersion ?: row.principalBindingVersion,
        ),
    )
}
