/*
 * Stops the recorder if it is running, returning any failure as a Result.
 */
package video.pose.core.camera

private suspend fun shutdown(recorder: ReplayBufferRecorder): Result<Unit> =
    runCatching { if (recorder.isRunning) recorder.stop() }
