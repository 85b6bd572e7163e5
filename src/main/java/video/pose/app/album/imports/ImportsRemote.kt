package video.pose.app.album.imports

import video.pose.app.album.review.ReviewPrincipal

/** The backend's `/imports/{id}` resource: register, read, delete and publish an import. */
interface ImportsRemote {
    /** Registers the import manifest [content]; answers the server's registration state. */
    suspend fun put(id: String, content: String, channel: String?, folder: String?): ImportAnswer<String>

    /** As [put], bound to a review creation through [creationHeader] and the principal [attempt]. */
    suspend fun putBound(
        id: String,
        content: String,
        creationHeader: String?,
        attempt: ReviewPrincipal?,
        channel: String?,
        folder: String?,
    ): ImportAnswer<String>

    suspend fun get(id: String): ImportAnswer<ImportRecord>

    suspend fun delete(id: String): ImportAnswer<Unit>

    suspend fun publish(id: String, channel: String?, folder: String?): ImportAnswer<Unit>
}
