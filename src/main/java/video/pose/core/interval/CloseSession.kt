/*
 * Builds a serializable session-close command that validates itself on construction: identifiers
 * must be non-blank, the issuer must own the session, and any camera context must frame the
 * command.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.control.CameraContext

/** Close of a session by the owner its identifier names. */
@Serializable
data class CloseSession(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    override val sessionId: String,
    @Serializable(with = CameraContextSerializer::class)
    val cameraContext: CameraContext? = null,
    val captureSource: String? = null,
) : IntervalCommand {
    init {
        require(commandId.isNotBlank() && cameraId.isNotBlank())
        // The owner is read out of sessionId, so a mismatch throws IllegalArgumentException at
        // construction.
        require(SessionIds.ownerOf(sessionId) == issuerDeviceId) {
            "a session is closed by the owner its identifier names"
        }
        // A null context passes, because null != false holds; only frames returning false rejects.
        require(cameraContext?.frames(this) != false) { "camera context does not frame this session command" }
    }

    /**
     * Always null, so a close never names a run.
     */
    override val runId: String? get() = null
}
