package video.pose.app.album.threads

/** Thumbnail long-edge size in pixels per display size. */
enum class FrameSize(val longEdgePx: Int) {
    /**
     * PREVIEW decodes at twice the CHIP long edge: 384 versus 192.
     */
    CHIP(192),
    PREVIEW(384),
}
