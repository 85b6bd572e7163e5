package video.pose.app.account

/** An anonymous merge together with the identity epochs it spans. */
data class AuthenticatedAnonymousMerge(
    val receipt: AccountContinuityReceipt,
    val fromIdentityEpoch: Long,
    val toIdentityEpoch: Long,
)
