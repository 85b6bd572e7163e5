package video.pose.app.album.demos

import java.io.File

/**
 * Fetches a demo's asset files into a target directory together with its projection, and
 * resolves the demo's playable stream.
 */
interface DemoAssetFetcher {
    /** Outcome of a fetch: the fetched files and projection, a tombstoned demo, or a failure. */
    sealed interface Result {
        /**
         * The fetched [files] and the demo's [projectionJson].
         */
        data class Ready(val files: List<File>, val projectionJson: String) : Result
        data object Tombstoned : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * The demo's playable stream, or null when there is none. Defaults to null.
     */
    suspend fun stream(demoId: String, metadataJson: String, admit: () -> Boolean = { true }): DemoStreamSpec? = null

    /**
     * Fetches into [targetDir]; [admit] defaults to always true. The progress overload calls this
     * one unless overridden, so implementing this alone is enough.
     */
    suspend fun fetch(
        demoId: String,
        metadataJson: String,
        targetDir: File,
        admit: () -> Boolean = { true },
    ): Result

    /** The same fetch with a progress callback. By default progress is not reported and the
     *  plain fetch runs. */
    suspend fun fetch(
        demoId: String,
        metadataJson: String,
        targetDir: File,
        admit: () -> Boolean,
        progress: (Int) -> Unit,
    ): Result = fetch(demoId, metadataJson, targetDir, admit)
}
