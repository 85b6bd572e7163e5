package video.pose.core.album

/**
 * The album's view of the server, one page at a time.
 */
interface AlbumRunListPort {
    suspend fun page(after: String?): RunListAnswer
}
