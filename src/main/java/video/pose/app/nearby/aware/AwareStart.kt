package video.pose.app.nearby.aware

/** Outcome of starting an Aware session, with a reason and an optional detail. */
internal class AwareStart<T : Any>(
    val session: T?,
    val reason: String?,
    val detail: String? = null
)
