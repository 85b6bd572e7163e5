package video.pose.app.ui.album

/** Thrown when the shared frame may not be written. */
class FrameWriteRefused : IllegalStateException("the shared frame may not be written now")
