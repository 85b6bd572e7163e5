/*
 * Data access for preview lease rows per camera: suspend reads and an upsert, plus a Flow for
 * watching active leases.
 */
package video.pose.app.interval

import kotlinx.coroutines.flow.Flow

interface PreviewLeaseDao {
    suspend fun active(cameraId: String): List<PreviewLeaseRow>

    suspend fun all(cameraId: String): List<PreviewLeaseRow>

    /**
     * Null when nothing matches.
     */
    suspend fun lease(cameraId: String, sessionId: String, previewId: String): PreviewLeaseRow?

    fun observeActive(cameraId: String): Flow<List<PreviewLeaseRow>>

    suspend fun payloads(cameraId: String): List<String>

    suspend fun upsert(row: PreviewLeaseRow)
}
