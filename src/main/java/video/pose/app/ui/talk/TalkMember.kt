/*
 * One member device: name, role, presence, self and removal flags, and optional roster and person
 * fields.
 */
package video.pose.app.ui.talk

data class TalkMember(
    val device: String,
    val name: String,
    val role: TalkRole,
    val presence: TalkPresence,
    val self: Boolean = false,
    val canRemove: Boolean = false,
    val rosterName: String? = null,
    val personName: String? = null,
    val person: String? = null
)
