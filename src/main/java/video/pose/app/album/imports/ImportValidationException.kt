/*
 * Exception whose message is the reason, with an optional detail.
 */
package video.pose.app.album.imports

class ImportValidationException(
    val reason: String,
    val detail: String? = null,
) : Exception(reason)
