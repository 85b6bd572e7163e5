package video.pose.core.album

/** Where an album row's run was found. */
enum class AlbumRunSource {
    /**
     * BOTH means the run was found both locally and on the server.
     */
    LOCAL_ONLY,
    SERVER_ONLY,
    BOTH,
}
