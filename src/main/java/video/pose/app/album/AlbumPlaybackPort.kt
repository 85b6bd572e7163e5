/*
 * Album playback runs in steps whose types fix their order. route picks an AlbumPlaybackRoute for
 * a key. capture combines that key and route into an AlbumPlaybackRequest. prepare and open then
 * act on that request. A null from route or capture means there is nothing to build on.
 */
package video.pose.app.album

interface AlbumPlaybackPort {
    fun route(key: AlbumReadKey): AlbumPlaybackRoute?

    suspend fun awaitCapturable(
        key: AlbumReadKey,
        route: AlbumPlaybackRoute,
    ): Boolean = true

    fun capture(
        key: AlbumReadKey,
        route: AlbumPlaybackRoute,
    ): AlbumPlaybackRequest?

    fun knownMomentPosition(request: AlbumPlaybackRequest, position: CuePosition): Long? = null

    suspend fun prepare(request: AlbumPlaybackRequest): AlbumPlaybackPreparation

    suspend fun open(request: AlbumPlaybackRequest): AlbumPlaybackAnswer

    companion object {
        /** A port that never routes or captures, and answers every request as unavailable. */
        val UNAVAILABLE: AlbumPlaybackPort = object : AlbumPlaybackPort {
            override fun route(key: AlbumReadKey): AlbumPlaybackRoute? = null

            override fun capture(
                key: AlbumReadKey,
                route: AlbumPlaybackRoute,
            ): AlbumPlaybackRequest? = null

            // The return type narrows to Unavailable, so callers of this object get that type
            // without a cast.
            override suspend fun prepare(
                request: AlbumPlaybackRequest,
            ): AlbumPlaybackPreparation.Unavailable =
                AlbumPlaybackPreparation.Unavailable(retryable = false)

            // The answer is marked not retryable, with offline and cloud left at false.
            override suspend fun open(request: AlbumPlaybackRequest): AlbumPlaybackAnswer.Unavailable =
                AlbumPlaybackAnswer.Unavailable(retryable = false)
        }
    }
}
