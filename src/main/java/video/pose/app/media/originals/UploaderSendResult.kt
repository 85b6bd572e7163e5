package video.pose.app.media.originals

import kotlinx.coroutines.channels.Channel
import video.pose.core.cloud.OriginalUploadOutcome

/** One attempt; the result is sent to [results] and then the loop is woken. */
internal class UploaderSendResult(private val results: Channel<Pair<String, OriginalUploadOutcome>>, private val id: String, private val uploader: Uploader) {
    suspend operator fun invoke() {
        val outcome = uploader.attempt(id)
        // Result is queued before the wake, so the woken loop finds it.
        results.send(id to outcome)
        uploader.wake.trySend(Unit)
    }
}
