package video.pose.app.ui.archive

/** Load state of the archive screen. */
enum class ArchiveStatus {
    /** Initial state before the first load is kicked off. */
    IDLE,

    /** Load in flight. */
    LOADING,

    /** Archive loaded (possibly empty). */
    READY,

    /** No archive found. */
    MISSING,

    /** Archive found but could not be read. */
    CORRUPT,
}
