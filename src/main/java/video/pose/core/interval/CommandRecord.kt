package video.pose.core.interval

import kotlinx.serialization.Serializable

/** A command together with its result and optional proofs. */
@Serializable(with = CommandRecordSerializer::class)
data class CommandRecord(
    val command: IntervalCommand,
    val result: IntervalCommandResult,
    /** Signature material of the command's issuer, if any. */
    val issuerProof: IntervalIssuerProof? = null,
    /**
     * Camera revision at a durable BEGIN's admission; required unless that BEGIN was refused.
     */
    val admissionCameraRevision: Long? = null,
    /** Proof of the camera's receipt, if any. */
    val cameraProof: CameraReceiptProof? = null,
) {
    init {
        require(command !is StopCamera || command.runId == null) { "STOP must be runless" }
        // Set only on a durable BEGIN, from 1 up to that result's camera revision; a result
        // revision of 5 allows 1 through 5.
        require(admissionCameraRevision == null || (
            command is BeginInterval &&
            result.durable &&
            admissionCameraRevision >= 1L &&
            // Kept below 2^53, the range a JSON number holds exactly.
            admissionCameraRevision < 9007199254740992L &&
            admissionCameraRevision <= result.cameraRevision
            ))
        // A durable BEGIN must carry it unless refused; non-durable BEGINs may omit it.
        require(!(command is BeginInterval && result.durable && result.disposition != CommandDisposition.REFUSED) ||
            admissionCameraRevision != null) { "durable BEGIN is missing its admission revision" }
    }
}
