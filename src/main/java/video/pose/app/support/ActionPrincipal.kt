package video.pose.app.support

/** Who is acting now: device, account and binding version. */
data class ActionPrincipal(val deviceId: String, val accountId: String, val bindingVersion: Long)
