/*
 * Suspends the caller until the given job completes, whether it finishes normally or is cancelled.
 */
package video.pose.app.chat

import kotlinx.coroutines.Job

internal suspend fun awaitJob(job: Job) {
    job.join()
}
