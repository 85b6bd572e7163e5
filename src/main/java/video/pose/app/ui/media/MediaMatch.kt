package video.pose.app.ui.media

/** One matched field: which [field] matched, the context [snippet], the [marks]
 *  inside it, and an optional time span [t0Ms]/[t1Ms]. [streamId] / [spanId] /
 *  [cameraId] are the context the match belongs to, null when there is none. */
data class MediaMatch(
    val field: String,
    val snippet: String,
    val marks: List<Pair<Int, Int>>,
    val t0Ms: Long?,
    val t1Ms: Long?,
    val authorId: String?,
    val author: String?,
    val itemId: String?,
    val streamId: String? = null,
    val spanId: String? = null,
    val cameraId: String? = null,
)
