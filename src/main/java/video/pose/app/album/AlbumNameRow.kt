package video.pose.app.album

/** The user's own name for a phone or a capture. */
data class AlbumNameRow(
    val owner: String,
    /** [PHONE] or [RUN]. */
    val kind: String,
    val itemId: String,
    val name: String,
    val color: String? = null,
    val icon: String? = null,
) {
    /**
     * The two values [kind] takes; [itemId] is read as a phone or run id accordingly.
     */
    companion object {
        const val PHONE = "phone"
        const val RUN = "run"
    }
}
