/*
 * Groups a device identifier, an account identifier and a numeric binding version.
 */
package video.pose.app.account

data class AccountServerPrincipal(
    val deviceId: String,
    val accountId: String,
    val bindingVersion: Long,
)
