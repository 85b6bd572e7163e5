package video.pose.app.album

import java.io.File
import kotlinx.coroutines.CancellableContinuation
import video.pose.app.media.HttpReplayManifest

// Runs the blocking HTTP call on a plain thread and resumes the suspended caller
// with its result or failure, if the caller is still active.
internal class BlockingUploadTask(
    private val voiceovers: HttpRunVoiceovers,
    private val method: String,
    private val path: String,
    private val upload: ByteArray?,
    private val sha256: String?,
    private val into: File?,
    private val maxBytes: Long,
    private val token: String,
    private val headers: Map<String, String>,
    private val caller: CancellableContinuation<Pair<Int, String>>,
) : Runnable {
    /**
     * Runs on its own thread; the suspended caller only learns the outcome through the
     * continuation.
     */
    override fun run() {
        try {
            val result = voiceovers.blocking(
                method, path, upload, sha256, into, maxBytes, token, headers)
            // The replay lane is released before resuming, on success and failure alike.
            HttpReplayManifest.Lane.releaseCurrent()
            // A caller cancelled meanwhile is not resumed, and the result is dropped.
            if (caller.isActive) caller.resumeWith(Result.success(result))
        } catch (e: Exception) {
            // A throw from the blocking call skips the release above, so it is repeated here.
            HttpReplayManifest.Lane.releaseCurrent()
            if (caller.isActive) caller.resumeWith(Result.failure(e))
        }
    }
}
