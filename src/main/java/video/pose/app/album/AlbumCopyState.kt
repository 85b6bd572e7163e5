package video.pose.app.album

/** States an album copy can be in. */
enum class AlbumCopyState {
    QUEUED,

    FETCHING,

    OFFLINE,

    NONE,

    EVICTING,

    UNAVAILABLE,
    ;

    /**
     * These are names because AlbumCopyRow.state is stored as a String.
     */
    companion object {
        /** Names of the states that count as live. */
        val LIVE = listOf(QUEUED.name, FETCHING.name)
    }
}
