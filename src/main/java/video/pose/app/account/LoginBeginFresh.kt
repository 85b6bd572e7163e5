package video.pose.app.account

import video.pose.app.chat.state.AccountIdentity

// The login counts as fresh when no pending login for this device already has the same source.
private suspend fun LoginTarget.beginFresh(
    durable: AccountLoginContinuity,
    principal: AccountServerPrincipal,
    sourceIdentity: AccountIdentity,
    validation: String,
): Pair<PendingAccountLogin, Boolean> {
    // Must run before begin, or the login begin records could count as pending.
    val alreadyPending =
        durable.pending(principal.deviceId).any { it.source == principal }
    val pending = durable.begin(
        principal,
        sourceIdentity.epoch,
        this,
        validation,
    )
    // The flag is true only when no earlier pending login shared this source.
    return pending to !alreadyPending
}
