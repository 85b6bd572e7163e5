package video.pose.core.protocol

/**
 * LAN discovery constants.
 */
object LanIds {
    /**
     * Transfer instances are named with the "pv-" prefix; chat uses its own type and the "pc-"
     * prefix.
     */
    const val SERVICE_TYPE = "_posevideo._tcp"

    /** Chat discovery service type and port. */
    const val CHAT_SERVICE_TYPE = "_posechat._tcp"
    const val CHAT_PORT = 48084

    /** Instance name for LAN transfer discovery: "pv-" + shortId. */
    fun instanceName(shortId: String): String = "pv-$shortId"

    /** Instance name for LAN chat discovery: "pc-" + shortId. */
    fun chatInstanceName(shortId: String): String = "pc-$shortId"
}
