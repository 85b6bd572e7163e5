/*
 * Declares the server calls for review creation: reserve returns an admission for a channel scope,
 * accept trades an admission and a JSON assertion for a receipt, and resolve returns a run's
 * receipt, which may be null.
 */
package video.pose.app.album.review

import kotlinx.serialization.json.JsonObject

interface ReviewCreationRemote {
    suspend fun reserve(scope: ReviewChannelScope, kind: String, purpose: String?, sessionId: String?): ReviewCreationAnswer<ReviewCreationAdmission>
    suspend fun accept(admission: ReviewCreationAdmission, assertion: JsonObject, attempt: ReviewPrincipal): ReviewCreationAnswer<ReviewCreationReceipt>
    suspend fun resolve(key: ReviewRunKey, attempt: ReviewPrincipal): ReviewCreationAnswer<ReviewCreationReceipt?>
}
