/*
 * Remote poster store: bulk fetch by keys and upload of bytes for one key.
 */
package video.pose.app.album

interface RunPostersRemote {
    suspend fun fetch(keys: List<RunPosterKey>): Map<RunPosterKey, RunPoster>
    suspend fun put(key: RunPosterKey, bytes: ByteArray): String?
}
