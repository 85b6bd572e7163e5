/*
 * Immutable row linking owner, session, camera and controller device, with a nullable group and
 * generation, two JSON strings and a creation time in milliseconds.
 */
package video.pose.app.control

data class ControlAuthorityBindingRow(
    val owner: String,
    val sessionId: String,
    val cameraId: String,
    val controllerDeviceId: String,
    val groupId: String?,
    val generation: Long?,
    val sourceJson: String,
    val contextJson: String,
    val createdAtMs: Long,
)
