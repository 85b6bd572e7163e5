/*
 * Immutable value describing one account login request: its id, source principal, starting
 * identity epoch, target and method, with an optional receipt.
 */
package video.pose.app.account

/**
 * Only receipt and processToken have defaults (null and "legacy"), so callers must supply the
 * other five fields; data class equality compares all seven.
 */
data class PendingAccountLogin(
    val requestId: String,
    val source: AccountServerPrincipal,
    val fromIdentityEpoch: Long,
    val target: LoginTarget,
    val method: String,
    val receipt: AccountContinuityReceipt? = null,
    val processToken: String = "legacy",
)
