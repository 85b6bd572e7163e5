/*
 * Immutable snapshot of a call's host state, covering the arbiter phase, connection label, mic,
 * remote audio and video, camera and screen status with notes, and capability map; the defaults
 * describe an idle call.
 */
package video.pose.app.calls

data class CallHostState(
    val generation: Long? = null,
    val callId: String? = null,
    val phase: MediaArbiter.Phase = MediaArbiter.Phase.IDLE,
    val connection: String = "idle",
    val mic: Boolean = false,
    val remoteUsers: Int = 0,
    val remote: List<RemoteAudio> = emptyList(),
    val error: String? = null,
    val camera: String = "off",
    val cameraFront: Boolean = true,
    val cameraPortrait: Boolean? = null,
    val cameraNote: String? = null,
    val screen: String = "off",
    val screenNote: String? = null,
    val video: List<RemoteVideo> = emptyList(),
    val capabilities: Map<Capability, Long> = emptyMap(),
) {
    /**
     * True whenever any generation is set, whatever the phase or callId.
     */
    val ownsAudio: Boolean get() = generation != null
}
