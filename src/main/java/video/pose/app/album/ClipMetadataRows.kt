package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/** Bumps the row's rev and marks it dirty, keeping its seq. */
suspend fun ClipMetadataDao.markDirty(
    owner: String,
    key: ClipKey,
    item: String,
    keepBootstrap: Boolean = false,
    principal: SpeechPrincipal? = null,
) {
    val held = sync(owner, key.sessionId, key.runId, item)
    put(
        ClipMetadataSyncRow(
            owner = owner,
            sessionId = key.sessionId,
            runId = key.runId,
            item = item,
            seq = held?.seq ?: 0L,
            rev = (held?.rev ?: 0L) + 1L,
            dirty = true,
            retryAtMs = 0L,
            bootstrap = keepBootstrap && (held?.bootstrap == true),
            principalAccount = principal?.accountId,
            principalBindingVersion = principal?.bindingVersion,
        ),
    )
}

/** Owner key for rows pending under one account and binding version. */
internal fun pendingMetadataOwner(owner: String, principal: SpeechPrincipal): String =
    "$owner\u0000${principal.accountId}\u0000${principal.bindingVersion}"

/** Owner key for confirmed rows. */
internal fun confirmedMetadataOwner(owner: String): String = "$owner\u0000"
