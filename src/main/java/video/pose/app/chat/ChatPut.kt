package video.pose.app.chat

/** The server's answer to a PUT. */
sealed interface ChatPut {
    /** The object was accepted. */
    object Accepted : ChatPut

    /** The object already existed. */
    object Duplicate : ChatPut

    /** The PUT may be tried again, possibly after the group changed. */
    data class Retry(
        val groupChanged: Boolean = false,
        val status: Int = 0,
        val code: String? = null,
    ) : ChatPut

    /** A final rejection for this exact object. */
    data class Refused(val status: Int, val code: String?) : ChatPut
}
