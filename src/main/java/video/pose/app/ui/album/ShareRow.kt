package video.pose.app.ui.album

/** One row of the share sheet, in the order they're shown. */
enum class ShareRow {
    /** A link to the pose video. */
    SHARE_LINK,

    /** The file itself, handed to the share sheet. */
    SHARE_VIDEO,

    /** Save to the device. */
    DOWNLOAD,

    /** Post the clip into a chat. */
    SEND_TO_CHAT,

    /** The same clip with the drawings in it. */
    WITH_DRAWINGS,
}
