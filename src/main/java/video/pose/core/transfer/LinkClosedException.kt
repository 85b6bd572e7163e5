package video.pose.core.transfer

import java.io.IOException

/** Thrown when a transport link is no longer usable. */
class LinkClosedException(message: String = "link closed") : IOException(message)
