/*
 * Immutable value pairing an optional tz string with an optional string-to-string place map.
 */
package video.pose.app.chat

data class MemberLocal(val tz: String?, val place: Map<String, String>?)
