package video.pose.app.album

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the [HttpRunMarks] send lane is idle.
 */
internal suspend fun CoroutineScope.runLaneIdle(marks: HttpRunMarks) {
	// The CoroutineScope receiver is unused; only marks.lane decides when this resumes.
	marks.lane.idle()
}
