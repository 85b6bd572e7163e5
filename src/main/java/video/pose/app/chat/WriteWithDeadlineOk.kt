/*
 * Suspends until the deferred write finishes, then returns its Boolean result.
 */
package video.pose.app.chat

/**
 * await rethrows any failure of the write, including cancellation.
 */
private suspend fun writeWithDeadlineOk(write: kotlinx.coroutines.Deferred<Boolean>): Boolean = write.await()
