/*
 * Pairs an owner and a peer with an epoch and an applied epoch.
 */
package video.pose.app.interval

data class IssuerWithdrawalRow(
    val owner: String,
    val peer: String,
    val epoch: Long,
    val appliedEpoch: Long,
)
