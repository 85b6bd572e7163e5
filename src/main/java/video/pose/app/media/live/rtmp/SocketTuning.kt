package video.pose.app.media.live.rtmp

import java.net.Socket

/**
 * Optional socket tuning seam. [apply] may set `TCP_NOTSENT_LOWAT` and `TCP_USER_TIMEOUT` and returns
 * which options were actually applied; a null value means the option was not applied.
 */
fun interface SocketTuning {
    /**
     * Keys follow NONE: "tcpNotsentLowat" and "tcpUserTimeoutMs". A null value means that option
     * was not set.
     */
    fun apply(
        socket: Socket,
        notsentLowatBytes: Int,
        userTimeoutMs: Int,
    ): Map<String, Any?>

    /**
     * NONE leaves the socket untouched and reports both options as null.
     */
    companion object {
        /** No-op: reports that no TCP options were applied. */
        val NONE =
            SocketTuning { _, _, _ ->
                mapOf("tcpNotsentLowat" to null, "tcpUserTimeoutMs" to null)
            }
    }
}
