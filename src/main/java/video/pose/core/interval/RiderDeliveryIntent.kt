package video.pose.core.interval

/**
 * Payload for an outbound Rider delivery. It cannot be built without the
 * issuer proof, whose command must be a BEGIN, END, OPEN or CLOSE that
 * matches `commandKey` and `targetCameraId`.
 */
data class RiderDeliveryIntent(
    val commandKey: IntervalCommandKey,
    val targetCameraId: String,
    val proof: IntervalIssuerProof,
) {
    init {
        // A proof whose command cannot be decoded fails here, so the intent is never built.
        val command = IntervalCommandWire.decode(proof.canonicalCommand)
        require (
            command is BeginInterval || command is EndInterval ||
                command is OpenSession || command is CloseSession
        ) {
            "only BEGIN, END, OPEN and CLOSE are Rider deliveries"
        }
        // Keeps a proof for one command or camera from being reused for another.
        require(command.key == commandKey && command.cameraId == targetCameraId) {
            "intent does not match its proof"
        }
    }
}
