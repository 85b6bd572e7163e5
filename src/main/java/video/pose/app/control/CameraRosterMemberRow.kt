/*
 * Holds one device's membership and role in an owner's roster group; the three access fields
 * default to null when omitted.
 */
package video.pose.app.control

data class CameraRosterMemberRow(
    val owner: String,
    val groupId: String,
    val device: String,
    val role: String,
    val publicSpki: String?,
    val cameraOk: Boolean,
    val cameraRevision: Long,
    val accessMode: String? = null,
    val accessAllowedJson: String? = null,
    val accessRevision: Long? = null,
)
