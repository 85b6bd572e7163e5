/*
 * Holds a rider session's open intents and optional close intents, and validate checks them
 * against the issuer's public key before use. It returns the record itself so it can be chained,
 * and throws IllegalArgumentException on any broken rule.
 */
package video.pose.core.interval

data class RiderSessionRecord(
  val sessionId: String,
  val ownerDeviceId: String,
  val openIntents: List<RiderDeliveryIntent>,
  val closeIntents: List<RiderDeliveryIntent> = emptyList(),
) {
  val targets: Set<String> get() = openIntents.map { it.targetCameraId }.toSet()
  val closed: Boolean get() = closeIntents.isNotEmpty()

  fun validate(publicSpki: ByteArray): RiderSessionRecord {
    require(SessionIds.ownerOf(sessionId) == ownerDeviceId)
    // The range 1..<12 allows one to eleven open intents, and the next check allows only one
    // intent per target camera.
    require(openIntents.size in 1..<12)
    require(targets.size == openIntents.size)
    // A close set, if present, must name exactly the opened cameras, one intent each.
    require(closeIntents.isEmpty() || (closeIntents.size == targets.size && closeIntents.map { it.targetCameraId }.toSet() == targets))
    val all = openIntents + closeIntents
    require(all.map { it.commandKey }.distinct().size == all.size)
    all.forEach { intent ->
      val command = requireNotNull(intent.proof.verifiedCommand(publicSpki)) { "invalid issuer proof" }
      require(command.issuerDeviceId == ownerDeviceId && command.sessionId == sessionId && command.runId == null)
      require(command.key == intent.commandKey && command.cameraId == intent.targetCameraId)
      require(if (intent in openIntents) command is OpenSession else command is CloseSession)
    }
    return this
  }
}
