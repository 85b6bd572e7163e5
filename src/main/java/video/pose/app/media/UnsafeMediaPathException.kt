/*
 * Exception reporting a media file path that was refused as unsafe.
 */
package video.pose.app.media

import java.io.IOException

class UnsafeMediaPathException(message: String) : IOException(message)
