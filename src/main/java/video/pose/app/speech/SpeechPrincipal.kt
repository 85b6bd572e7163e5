/*
 * Device, account and binding version; matches checks them against a reader lifetime.
 */
package video.pose.app.speech

data class SpeechPrincipal(
    val deviceId: String,
    val accountId: String,
    val bindingVersion: Long,
)
