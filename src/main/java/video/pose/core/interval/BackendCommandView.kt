package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.replication.StateObject

/**
 * One command as seen by the backend.
 *
 * INVARIANTS, verifiable from the view alone:
 * - [sequence] is at least 1.
 * - [state] fixes which of [acceptedAt], [assertedAt] and [notifyPending] may be set.
 * - [proof] is the signed command, so [key]/[issuerDeviceId]/[cameraId]/[commandType] must agree with
 *   what the signature itself covers — the view cannot smuggle a different command under a valid proof.
 */
@Serializable
data class BackendCommandView(
    val sessionId: String,
    val runId: String?,
    val commandId: String,
    val issuerDeviceId: String,
    val cameraId: String,
    val commandType: String,
    val proof: IntervalIssuerProof,
    val state: BackendCommandState,
    val acceptedAt: Long?,
    val assertedAt: Long?,
    val sequence: Long,
    /** Must be false for an ASSERTED view. */
    val notifyPending: Boolean,
    val receipt: BackendReceipt?,
) {
    init {
        require(sequence >= 1) { "invalid sequence" }
        // Each state fixes which timestamps are present.
        require(
            when (state) {
                BackendCommandState.ACCEPTED -> acceptedAt != null
                // An ASSERTED view must drop acceptedAt, while ACCEPTED leaves assertedAt and
                // notifyPending unchecked.
                BackendCommandState.ASSERTED -> acceptedAt == null && assertedAt != null && !notifyPending
            },
        ) { "inconsistent acceptance state" }
        // Decoding the signed bytes and comparing them means a view whose identity fields differ
        // from what the proof covers fails construction with IllegalArgumentException.
        val c = IntervalCommandWire.decode(proof.canonicalCommand)
        require(
            c.key == key && c.issuerDeviceId == issuerDeviceId && c.cameraId == cameraId &&
                commandType == wireType(c),
        ) { "view identity disagrees with its signed command" }
    }

    /**
     * Computed on each access and not stored, so it is not serialized; it is always rebuilt from
     * the three fields it wraps.
     */
    val key: IntervalCommandKey
        get() = IntervalCommandKey(sessionId, runId, commandId)

    /** The signed command. */
    fun command(): IntervalCommand = IntervalCommandWire.decode(proof.canonicalCommand)

    /** The command-result object for [receipt], or null when there is none. */
    fun receiptObject(): StateObject? = receipt?.let {
        StateObject(
            V2StateIds.commandResultKey(cameraId, key),
            it.version,
            it.content,
        )
    }

    companion object {
        /**
         * These strings must equal commandType for the init check to pass; the when has no else,
         * so each new command type needs its own entry.
         */
        fun wireType(command: IntervalCommand): String = when (command) {
            is BeginInterval -> "BEGIN_INTERVAL"
            is EndInterval -> "END_INTERVAL"
            is StopCamera -> "STOP_CAMERA"
            is SetCameraSettings -> "SET_CAMERA_SETTINGS"
            is OpenSession -> "OPEN_SESSION"
            is CloseSession -> "CLOSE_SESSION"
        }
    }
}
