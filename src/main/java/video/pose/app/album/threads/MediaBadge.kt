package video.pose.app.album.threads

// The indicator shown on a media annotation, with the annotation it belongs to (`target`).
data class MediaBadge(
    val icon: Icon,
    val count: Int,
    val target: ThreadRef?,
) {
    enum class Icon { MIC, PLAY }
}
