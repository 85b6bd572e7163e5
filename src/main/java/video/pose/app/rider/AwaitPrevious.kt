package video.pose.app.rider

import kotlinx.coroutines.Job

/**
 * Waits for the previous job, if any, to finish.
 */
internal suspend fun awaitPrevious(previous: Job?) = previous?.join()
