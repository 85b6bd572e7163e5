/*
 * Declares the file operations transfer code relies on: checking and sizing paths, per-asset
 * partial files that are later promoted to a final name, ranged reads, listing originals, and
 * whole-file writes and deletes.
 */
package video.pose.core.transfer

/**
 * Filesystem abstraction.
 */
interface AssetStorage {
    suspend fun exists(path: String): Boolean
    suspend fun size(path: String): Long?
    suspend fun openPartial(assetId: String, byteSize: Long): PartialFile
    suspend fun deletePartial(assetId: String)
    suspend fun partialSize(assetId: String): Long
    suspend fun promote(partial: PartialFile, finalName: String): String
    suspend fun listOriginals(): List<String>
    /** Reads up to [length] bytes of [path] starting at [offset]. */
    suspend fun read(path: String, offset: Long, length: Int): ByteArray
    /**
     * Returns the path unchanged unless an implementation overrides it.
     */
    fun canonicalPath(path: String): String = path
    fun newAssetPath(captureId: String, kind: String, extension: String): String
    suspend fun writeFile(path: String, bytes: ByteArray)
    suspend fun delete(path: String)
}
