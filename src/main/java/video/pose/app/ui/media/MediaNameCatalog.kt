package video.pose.app.ui.media

/** Source of name completions for a media query. */
interface MediaNameCatalog {
    /** Name hits for [q]; [limit] caps how many are returned. */
    fun names(q: String, limit: Int): List<MediaNameHit>
}
