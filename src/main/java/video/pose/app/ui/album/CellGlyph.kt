package video.pose.app.ui.album

/** What a grid cell shows. */
internal enum class CellGlyph {
    NONE,          // a plain thumbnail
    NEUTRAL,       // a neutral mark
    PROGRESS,      // a download is underway
    WAITING,       // held back, waiting
    UNAVAILABLE,   // the clip is no longer available
}
