/*
 * Declares the operations for creating review runs: capturing an action, taking a recording
 * allocation or import admission from it, persisting the first recording or import, and
 * registering and accepting an import job.
 */
package video.pose.app.album.review

import video.pose.app.album.imports.ImportJobRow
import video.pose.core.interval.RiderPlanRecord

interface ReviewCreationPort {
    fun capture(): ReviewCreationAction
    fun takeRecording(action: ReviewCreationAction?, sessionId: String): ReviewRecordingAllocation?
    fun takeImport(action: ReviewCreationAction?, requestedImportId: String?): ReviewCreationAdmission?
    suspend fun firstRecording(record: RiderPlanRecord, allocation: ReviewRecordingAllocation?)
    suspend fun firstImport(
        job: ImportJobRow,
        action: ReviewCreationAction?,
        admission: ReviewCreationAdmission?,
    )
    suspend fun importRegistration(job: ImportJobRow): ReviewImportRegistration
    suspend fun acceptImport(job: ImportJobRow)
}
