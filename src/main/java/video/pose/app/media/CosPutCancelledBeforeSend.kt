package video.pose.app.media

/** Signals that a put was cancelled before it was sent. */
class CosPutCancelledBeforeSend : RuntimeException("cancelled before send")
