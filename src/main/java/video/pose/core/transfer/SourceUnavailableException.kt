package video.pose.core.transfer

import java.io.IOException

/**
 * Extends IOException, so existing IOException handlers also catch it.
 */
class SourceUnavailableException(message: String) : IOException(message)
