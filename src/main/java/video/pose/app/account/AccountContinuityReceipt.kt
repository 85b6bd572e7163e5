/*
 * Record of one device's move from one account binding to another.
 */
package video.pose.app.account

data class AccountContinuityReceipt(
    val receiptId: String,
    val deviceId: String,
    val fromAccountId: String,
    val toAccountId: String,
    val fromBindingVersion: Long,
    val toBindingVersion: Long,
)
