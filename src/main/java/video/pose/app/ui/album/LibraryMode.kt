package video.pose.app.ui.album

/**
 * The ways the library view can be opened.
 */
enum class LibraryMode { TAB, PICK, PICK_FOR_TALK, BIN }
