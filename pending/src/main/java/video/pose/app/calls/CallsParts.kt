package video.pose.app.calls

import java.util.concurrent.CancellationException

/** Deletes the calls, then forgets their replays; a failure to forget is ignored. */
internal suspend fun deleteCallsAndReplays(
    history: CallHistoryStore,
    spans: CallSpansStore,
    replays: CallReplayCache,
    group: String,
    callIds: List<String>,
): RecordingResult {
    val result = history.deleteCalls(group, callIds, spans)
    // Replays are forgotten only after deletion reports DONE.
    if (result != RecordingResult.DONE) return result
    try {
        replays.forget(callIds)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // The calls are already deleted; a failed replay cleanup does not change the result.
    }
    return result
}
