/*
 * Holds a server-granted admission to create one review run, and construction throws
 * IllegalArgumentException when any field disagrees with the others.
 */
package video.pose.app.album.review

import video.pose.app.album.imports.ImportIds
import video.pose.core.interval.SessionIds

data class ReviewCreationAdmission(
    val receiptId: String,
    val kind: String,
    val purpose: String,
    val key: ReviewRunKey,
    val importId: String?,
    val creator: ReviewPrincipal,
    val channelId: String,
    val generation: Long,
) {
    init {
        require(receiptId.matches(Regex("rca_[0-9a-f]{32}")))
        // Only two shapes pass: a recording with no import id, or a normal-review import whose id
        // passes ImportIds.valid.
        require(
            kind == "recording" && purpose == "recording" && importId == null ||
                kind == "review_import" && purpose == "normal-review" &&
                importId != null && ImportIds.valid(importId),
        )
        // The run must belong to the creating device, and the generation must be at least 1 and
        // below 2^53.
        require(
            key.riderId == creator.deviceId && reviewId(channelId) &&
                generation in 1 until 9007199254740992L &&
                SessionIds.ownerOf(key.sessionId) == key.riderId &&
                key.runId.matches(Regex("run_[0-9a-f]{32}")),
        )
    }
    /**
     * True only when creator, channel id and generation all equal the scope's; receipt id, kind,
     * key and import id are not compared.
     */
    fun matches(scope: ReviewChannelScope): Boolean =
        creator == scope.principal && channelId == scope.channelId &&
            generation == scope.generation
}
