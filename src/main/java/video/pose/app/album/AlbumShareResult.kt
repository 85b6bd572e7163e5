package video.pose.app.album

/**
 * The outcome of handing an album clip to the platform share sheet. Every way a share can fail comes back as a
 * value for the caller to report.
 */
sealed interface AlbumShareResult {
    /**
     * The clip was resolved and the [offer][AlbumShareOffer] is handed to the caller to launch.
     */
    data class Ready(val offer: AlbumShareOffer) : AlbumShareResult

    /**
     * The store refused to read the clip; [reason] says why (see [AlbumReadRefusal]).
     */
    data class Refused(val reason: AlbumReadRefusal) : AlbumShareResult

    /**
     * Nothing shareable came back for a reason that is none of [AlbumReadRefusal].
     */
    data object Unavailable : AlbumShareResult
}
