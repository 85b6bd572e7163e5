package video.pose.app.ui.album.player

/** Height of the open panel. */
enum class PanelHeight {
    PEEK,
    /**
     * Only HALF is capped by cappedBody. PEEK and FULL keep their base height.
     */
    HALF,
    FULL,
}
