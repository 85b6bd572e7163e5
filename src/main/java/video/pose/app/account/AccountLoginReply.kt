package video.pose.app.account

/**
 * 登录结果：绑定的账户及可选的延续回执。
 */
data class AccountLoginReply(
    val account: AccountState.Bound,
    val continuity: AccountContinuityReceipt? = null,
)
