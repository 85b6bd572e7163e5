package video.pose.app.support

/** The client app and device details; the optional fields default to null. */
data class SupportClient(
    val version: String,
    val platform: String = "android",
    val model: String? = null,
    val os: String? = null,
)
