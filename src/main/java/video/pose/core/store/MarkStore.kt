/*
 * Gives suspending access to replay marks: list them for a session, fetch one by id, or upsert.
 */
package video.pose.core.store

import video.pose.core.model.ReplayMark

interface MarkStore {
    suspend fun marks(sessionId: String): List<ReplayMark>
    suspend fun upsertMark(mark: ReplayMark)
    suspend fun mark(markId: String): ReplayMark?
}
