/*
 * One public channel: its group, optional name and owner label, member count, and whether it is
 * full.
 */
package video.pose.app.chat

data class PublicChannel(
    val group: String,
    val name: String?,
    val ownerLabel: String?,
    val members: Int,
    val full: Boolean,
)
