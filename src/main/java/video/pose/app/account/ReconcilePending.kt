/*
 * Lists the durable store's pending logins for this principal's device ID.
 */
package video.pose.app.account

private suspend fun AccountServerPrincipal.pending(durable: AccountLoginContinuity): List<PendingAccountLogin> =
    durable.pending(deviceId)
