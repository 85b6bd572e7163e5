package video.pose.core.cloud

/** One asset's descriptor and its source transfer state. */
data class OriginalTransferRecord(
  val descriptor: OriginalDescriptor,
  val transfer: OriginalTransfer,
)
