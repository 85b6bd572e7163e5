package video.pose.core.album

/**
 * A key identifying an album item; the hidden set holds values of this type.
 * [owner] is the scoping identity: a recording is scoped to its camera, a run
 * to its rider.
 */
sealed interface AlbumItemKey {
    /**
     * Equal ids give equal keys; AlbumHidden keeps only keys whose owner matches its own.
     */
    val owner: String

    data class Recording(val id: AlbumRecordingId) : AlbumItemKey {
        override val owner: String get() = id.cameraDeviceId
    }

    data class Run(val id: AlbumRunId) : AlbumItemKey {
        override val owner: String get() = id.riderDeviceId
    }
}
