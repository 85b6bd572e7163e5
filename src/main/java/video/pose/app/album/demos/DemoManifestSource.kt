package video.pose.app.album.demos

// Supplies one page of a demo's replay manifest, starting after the given cursor.
interface DemoManifestSource {
    /**
     * admit defaults to a lambda that always returns true.
     */
    suspend fun page(demoId: String, after: String?, admit: () -> Boolean = { true }): DemoManifestResult
}
