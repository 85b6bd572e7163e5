package video.pose.core.media

import java.io.IOException

/** A writer for immutable assets. */
interface ImmutableAssetWriter {
    /**
     * Replaces [path] with [bytes] atomically.
     */
    @Throws(IOException::class, InterruptedException::class, StorageFullException::class)
    fun writeAtomically(path: String, bytes: ByteArray)

    /** Deletes the asset at [path] if it exists. */
    fun deleteIfPresent(path: String)
}
