package video.pose.core.media

/** Reads the bytes of an immutable asset. */
interface ImmutableAssetReader {
    /**
     * The whole asset is returned in memory as one array, or null when it can't be read safely.
     */
    fun read(relativePath: String): ByteArray?
}
