package video.pose.core.album

/**
 * The phone's own exchange.
 */
object AlbumSelf {
    /**
     * The phone's own stream through the exchange.
     */
    const val EXCHANGE: String = "self"

    /**
     * Plain string equality, case-sensitive, with no trimming of either id.
     */
    fun isSelf(self: String, cameraId: String): Boolean = self == cameraId
}
