package video.pose.app.album.demos

/**
 * Opens a reader for a demo's assets; [admit] decides whether the open may proceed.
 */
interface DemoAssetReaderFactory {
    /**
     * May return null, so callers must handle having no reader.
     */
    suspend fun open(
        demoId: String,
        owner: String,
        admit: () -> Boolean,
    ): DemoAssetReader?
}
