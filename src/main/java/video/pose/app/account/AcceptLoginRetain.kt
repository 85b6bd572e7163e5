/*
 * Retains a continuity receipt on a pending login via the durable store.
 */
package video.pose.app.account

private suspend fun PendingAccountLogin.retain(
    durable: AccountLoginContinuity,
    receipt: AccountContinuityReceipt,
): PendingAccountLogin =
    durable.retain(this, receipt)
