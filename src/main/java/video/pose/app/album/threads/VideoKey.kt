package video.pose.app.album.threads

/** Identifies a video by rider, session and run. */
data class VideoKey(val riderId: String, val sessionId: String, val runId: String) {
    /**
     * Empty parts are refused. id prefixes each length, so ("ab","c","d") gives "2:ab1:c1:d".
     */
    init { require(riderId.isNotEmpty() && sessionId.isNotEmpty() && runId.isNotEmpty()) { "key" } }

    /** Injective (length-prefixed) key. */
    val id: String get() =
        listOf(riderId, sessionId, runId).joinToString("") { part -> "${part.length}:$part" }
}
