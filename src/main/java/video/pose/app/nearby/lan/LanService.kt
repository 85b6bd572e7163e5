package video.pose.app.nearby.lan

import video.pose.core.protocol.LanIds

/**
 * The id must follow a fixed prefix, because the prefix is taken from an empty id and then
 * stripped to find short ids.
 */
class LanService(
	/** DNS-SD service type. */
	val serviceType: String,
	/** Derives the instance name for a local [peerId]; the prefix is the bit we search by. */
	val instanceName: (peerId: String) -> String,
	/** A fixed port for this service, or null if it has none. */
	val fixedPort: Int? = null,
) {
	/** The instance name of an empty id: the prefix of every instance name. */
	val instancePrefix: String = instanceName("")

	companion object {
		val ALBUM = LanService("_posevideo._tcp", LanIds::instanceName)
		// Only the chat service has a fixed port.
		val CHAT = LanService("_posechat._tcp", LanIds::chatInstanceName, fixedPort = LanIds.CHAT_PORT)
	}
}
