/*
 * Settles a retained pending login through the durable store, returning its Boolean result.
 */
package video.pose.app.account

private suspend fun PendingAccountLogin.settle(durable: AccountLoginContinuity): Boolean =
    durable.settle(this)
