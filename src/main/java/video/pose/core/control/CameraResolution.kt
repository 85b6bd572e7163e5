/*
 * Models the three possible outcomes of a camera check: a permit tied to a peer, key fingerprint
 * and epoch; a permit to end a run; or a denial with its reason.
 */
package video.pose.core.control

sealed interface CameraResolution {
    data class Permit(
        val context: CameraContext,
        val cameraId: String,
        val peer: String,
        val operation: CameraOperation,
        val source: AuthoritySource,
        val authenticatedKeyFingerprint: String,
        val epoch: Long,
    ) : CameraResolution

    data class EndPermit(
        val capability: AcceptedRunEnd,
        val epoch: Long,
    ) : CameraResolution

    data class Denied(val reason: CameraDenial) : CameraResolution
}
