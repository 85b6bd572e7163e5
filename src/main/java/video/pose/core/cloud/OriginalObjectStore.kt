package video.pose.core.cloud

/**
 * Stores one original asset under a deterministic key.
 */
interface OriginalObjectStore {

    /**
     * This is a suspend function, so callers must run inside a coroutine.
     */
    suspend fun put(
        objectKey: String,
        bytes: ByteArray,
        sha256Hex: String,
        scope: OriginalWriteScope,
    ): OriginalPutResult

}
