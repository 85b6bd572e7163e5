/*
 * Declares the camera-settings contract without an implementation. Switch state is exposed as
 * StateFlows and through a listener that returns an AutoCloseable, and the setters return Boolean.
 * Publication calls are keyed by identity and generation, and revocation-journal calls are keyed
 * by owner.
 */
package video.pose.app.camera

import kotlinx.coroutines.flow.StateFlow

/** The settings contract for camera switches, publications and revocation journals. */
interface CameraSwitchSettings {
    /**
     * switches carries both values with their sequence numbers in one snapshot, while the two
     * Boolean flows expose each switch on its own.
     */
    val switches: StateFlow<CameraSwitchState>
    fun observeSwitches(listener: (CameraSwitchState) -> Unit): AutoCloseable
    val allowOthersAsCamera: StateFlow<Boolean>
    val controlOtherCameras: StateFlow<Boolean>
    fun setAllowOthersAsCamera(on: Boolean): Boolean
    fun setControlOtherCameras(on: Boolean): Boolean
    fun raiseCameraPublication(
        identity: String,
        generation: Long,
        serverRevision: Long,
    ): CameraPublication?
    fun prepareCameraPublication(identity: String, generation: Long): CameraPublication?
    fun activateCameraPublication(identity: String): Long?
    fun cameraPublication(identity: String): CameraPublication?
    fun cameraPublicationActive(identity: String, generation: Long): Boolean
    fun journalRevocations(owner: String, groups: Set<String>, entry: String): Boolean
    /**
     * The remove callback takes one String and reports its outcome as a Boolean.
     */
    fun clearRevocations(owner: String, entries: Map<String, String>, remove: (String) -> Boolean): Boolean
    fun clearInherited(owner: String, groups: Set<String>): Boolean
    fun compactRevocations(owner: String, incarnation: String): Map<String, String>
    fun revocationJournal(owner: String): Map<String, String>
    fun ackCameraPublication(
        identity: String,
        generation: Long,
        intent: CameraPreferenceIntent,
    ): Boolean
}
