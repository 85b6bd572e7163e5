package video.pose.app.captions

/**
 * Both calls give back a VideoDocsFetch, whose variants separate an answer from each kind of
 * failure.
 */
interface VideoDocsRemote {
    /** Requests generation of the docs. */
    suspend fun generate(video: CaptionVideo, lang: String?): VideoDocsFetch

    /** Read-only query for one localized view. */
    suspend fun query(video: CaptionVideo, lang: String?): VideoDocsFetch
}
