package video.pose.app.ui.album

/** The player's surfacing of the share engines' notices. */
class PlayerShareHost(
    val sharing: ClipSharing,
    val gallery: ClipGallery,
) {
    /** The sharing engine's notice, else the gallery's. */
    val notice: String? get() = sharing.notice ?: gallery.notice
}
