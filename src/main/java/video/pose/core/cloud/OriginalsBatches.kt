package video.pose.core.cloud

/** Batch register and verify operations for originals. */
interface OriginalsBatches {
    /**
     * Carries the same arguments as the three-argument [OriginalsBackend.register].
     */
    class RegisterItem(
        val descriptor: OriginalDescriptor,
        val expectedCrc64: String,
        val timing: OriginalTiming?,
    )

    /** Registers a batch of items; null when the backend has no batch route. */
    suspend fun registerBatch(items: List<RegisterItem>): List<Result<RemoteOriginal>>?

    /** Verifies a batch of asset ids. */
    suspend fun verifyBatch(assetIds: List<String>): List<Result<RemoteOriginal>>?

    companion object {
        const val MAX_ITEMS = 64
    }
}
