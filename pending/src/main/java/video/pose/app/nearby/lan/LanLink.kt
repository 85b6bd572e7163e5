package video.pose.app.nearby.lan

import video.pose.core.util.Ids

internal fun matchesLanInstance(
	serviceName: String,
	cameraId: String,
	service: LanService = LanService.ALBUM,
): Boolean = lanShortIdOf(serviceName, service) == Ids.shortId(cameraId)

internal fun lanShortIdOf(serviceName: String, service: LanService): String? {
	val prefix = service.instancePrefix
	if (!serviceName.startsWith(prefix)) return null
	val sid = serviceName.removePrefix(prefix)
	if (isShortId(sid)) return sid
	// Service discovery renames a clashing instance by appending " (n)", so "<prefix>ab12 (2)"
	// still yields short id "ab12".
	val collision = LAN_COLLISION_SUFFIX.matchEntire(serviceName) ?: return null
	val body = collision.groupValues[1]
	if (!body.startsWith(prefix)) return null
	val sid2 = body.removePrefix(prefix)
	return if (isShortId(sid2)) sid2 else null
}

private val LAN_COLLISION_SUFFIX = Regex("""^(.+) \((\d+)\)$""")
/**
 * Only non-empty lowercase hex counts as a short id.
 */
private fun isShortId(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' }
