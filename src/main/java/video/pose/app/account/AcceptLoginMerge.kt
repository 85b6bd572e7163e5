/*
 * Prepares an anonymous merge for a pending login via the durable store; only whether
 * resolvedDestination exists is passed on.
 */
package video.pose.app.account

import video.pose.app.chat.state.AccountIdentity

private suspend fun PendingAccountLogin.prepare(
    durable: AccountLoginContinuity,
    destination: AccountServerPrincipal,
    target: AccountIdentity,
    resolvedDestination: AccountServerPrincipal?,
): AuthenticatedAnonymousMerge? =
    durable.prepare(
        this,
        destination,
        target.epoch,
        resolvedDestination != null,
    )
