package video.pose.app.ui.album.player.comments

/** Addresses one thread anchor by its kind and id. */
data class ThreadRef(val kind: String, val id: String) {
    /**
     * Known kind values; kind is a plain String, so others still fit.
     */
    companion object {
        const val MARK = "mark"
        const val VOICEOVER = "voiceover"
    }
}
