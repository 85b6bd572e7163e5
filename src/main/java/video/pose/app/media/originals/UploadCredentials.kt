/*
 * Streams upload access state and offers suspending enrollment, plus calls that report acceptance
 * or refusal with a reason.
 */
package video.pose.app.media.originals

import kotlinx.coroutines.flow.Flow

interface UploadCredentials {
    val access: Flow<UploadAccess>

    suspend fun enroll(revalidate: Boolean): OriginalsEnrollment.Outcome

    suspend fun accepted()

    suspend fun refused(reason: String)
}
