/*
 * Defines the media calls a review cache needs: fetching a manifest page for a video key,
 * resolving locations for file ids on a page, and checking whether a channel scope is still
 * current.
 */
package video.pose.app.album.review

internal interface ReviewCacheMediaPort {
    suspend fun manifest(scope: ReviewChannelScope, key: ReviewVideoKey, cursor: ReviewMediaCursor? = null): ReviewAnswer<ReviewMediaPage>
    suspend fun locations(page: ReviewMediaPage, ids: List<String>): ReviewAnswer<ReviewLocations>
    fun current(scope: ReviewChannelScope): Boolean

    companion object {
        /**
         * Forwards each call unchanged to the given HttpReview, with no caching or retry added.
         */
        fun http(http: HttpReview) = object : ReviewCacheMediaPort {
            override suspend fun manifest(
                scope: ReviewChannelScope,
                key: ReviewVideoKey,
                cursor: ReviewMediaCursor?,
            ) = http.manifest(scope, key, cursor)

            override suspend fun locations(page: ReviewMediaPage, ids: List<String>) =
                http.locations(page, ids)

            override fun current(scope: ReviewChannelScope) = http.current(scope)
        }
    }
}
