package video.pose.app.chat

/**
 * PreparedPicture's generated equals compares bytes by array reference, not by content.
 */
class ChatComposer {

    /** Picture bytes with their MIME type, optional size and optional caption. */
    data class PreparedPicture(
        val bytes: ByteArray,
        val mime: String = "image/jpeg",
        val width: Int? = null,
        val height: Int? = null,
        val caption: String? = null,
    )

}
