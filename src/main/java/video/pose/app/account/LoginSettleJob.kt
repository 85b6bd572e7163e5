/*
 * Settles a pending login through the durable store and returns its Boolean result.
 */
package video.pose.app.account

private suspend fun PendingAccountLogin.settle(durable: AccountLoginContinuity): Boolean =
    durable.settle(this)
