package video.pose.core.cloud

/** Durable store for one asset's source transfer. */
interface OriginalTransferStore {
  /**
   * The result is nullable, so callers must handle an asset with no record.
   */
  suspend fun load(assetId: String): OriginalTransferRecord?

  /** Atomically replaces [expected] with [next]. */
  suspend fun compareAndSet(
    expected: OriginalTransfer,
    next: OriginalTransfer,
  ): OriginalTransfer?
}
