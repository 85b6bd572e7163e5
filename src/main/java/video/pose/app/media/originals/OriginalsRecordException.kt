/*
 * Base error for originals record failures, thrown as an IOException.
 */
package video.pose.app.media.originals

import java.io.IOException

/**
 * Open so that protocol-mismatch and read failures subclass it; the cause is optional.
 */
open class OriginalsRecordException(message: String, cause: Throwable? = null) : IOException(message, cause)
