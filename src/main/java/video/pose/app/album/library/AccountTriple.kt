package video.pose.app.album.library

/** Groups (accountId, pulled, counts) into one Triple. */
internal fun accountTriple(
    accountId: String,
    pulled: Boolean,
    counts: Map<String, Map<String, Int>>,
) = Triple(accountId, pulled, counts)
