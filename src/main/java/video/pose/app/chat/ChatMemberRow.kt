/*
 * Immutable value holding one chat member entry: owner, device, role, optional name, publicSpki
 * and a removed flag.
 */
package video.pose.app.chat

data class ChatMemberRow(
    val owner: String,
    val device: String,
    val role: String,
    val name: String?,
    val publicSpki: String,
    val removed: Boolean,
)
