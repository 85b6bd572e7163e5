package video.pose.app.chat.files

import java.time.ZoneId
import video.pose.app.chat.MemberLocal

/**
 * Chat-sourced, device-keyed zone lookup for media rendering. Each device's
 * `tz` is taken from its [MemberLocal] entry in the chat.
 */
data class MediaDeviceZones(
	val group: String,
	val local: Map<String, MemberLocal>,
) {
	/** Zone for rendering media from [device] in [group]; [fallback] when the
	 *  chat lacks a usable tz. */
	fun zone(group: String, device: String, fallback: ZoneId = ZoneId.systemDefault()): ZoneId {
		// A tz counts only when [group] matches this chat's group and is at most 64 characters.
		val tz = local[device]?.tz?.takeIf { this.group == group && it.length <= 64 }
		// Zone IDs that fail to parse fall through to [fallback].
		if (tz != null) runCatching { ZoneId.of(tz) }.getOrNull()?.let { return it }
		return fallback
	}
}
