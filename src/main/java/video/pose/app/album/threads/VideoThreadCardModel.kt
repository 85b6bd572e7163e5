package video.pose.app.album.threads

/** Card for one video thread. */
data class VideoThreadCardModel(
    val threadId: String,
    val key: VideoKey,
    val scope: ThreadScope,
    val title: String,
    val activitySeq: Long,
    val liveCount: Int,
    val unread: Int?,
    val preview: CardPreview,
    val previewRecording: ThreadRef?,
    val openRef: ThreadRef?,
    /** Camera id whose poster the card shows; `null` when there is none. */
    val posterCameraId: String? = null,
) {
    /** Opens the thread at [openRef] without autoplay. */
    fun openTarget(id: Long): VideoThreadTarget =
        VideoThreadTarget(key, scope, openRef, play = false, id = id)

    /** Plays [previewRecording]; `null` when the card has none. */
    fun playTarget(id: Long): VideoThreadTarget? =
        previewRecording?.let {
            // The recording replaces the card's openRef as the target ref and autoplay is true.
            // The caller's id passes through unchanged, as in openTarget.
            VideoThreadTarget(key, scope, ref = it, play = true, id = id)
        }
}
