package video.pose.core.camera

/**
 * Derives secondary files from a stopped original: thumbnail, proxy, and
 * optionally a compressed copy.
 */
interface PostProcessor {

    /**
     * Only generateCompact has a default body, so every implementation must supply these two;
     * callers must handle their null results.
     */
    suspend fun generateThumbnail(originalPath: String, outputPath: String): GeneratedFile?

    suspend fun generateProxy(originalPath: String, outputPath: String): GeneratedFile?

    /**
     * Re-encode the original at the given [spec].
     *
     * Platforms without compressed-copy support throw
     * [UnsupportedOperationException].
     */
    suspend fun generateCompact(
        originalPath: String,
        outputPath: String,
        spec: CompactSpec,
    ): GeneratedFile? = throw UnsupportedOperationException("no compressed-copy support on this platform")
}
