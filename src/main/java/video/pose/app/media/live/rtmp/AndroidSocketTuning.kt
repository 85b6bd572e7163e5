/*
 * Sets TCP_NOTSENT_LOWAT and TCP_USER_TIMEOUT on a Java socket through the raw descriptor of a
 * ParcelFileDescriptor taken from it, and reports the outcome as a map. Each value in the map is
 * the setting that was applied, or null when the requested value was not positive or setsockopt
 * failed.
 */
package video.pose.app.media.live.rtmp

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.net.Socket

/**
 * Android implementation of [SocketTuning]: reaches the raw file descriptor
 * through a [ParcelFileDescriptor] dup, which is closed again afterwards.
 */
internal object AndroidSocketTuning : SocketTuning {

    // Linux TCP_NOTSENT_LOWAT. OsConstants does not name it.
    private const val TCP_NOTSENT_LOWAT = 25

    override fun apply(
        socket: Socket,
        notsentLowatBytes: Int,
        userTimeoutMs: Int,
    ): Map<String, Any?> = buildMap {
        val pfd = runCatching { ParcelFileDescriptor.fromSocket(socket) }
            .onFailure {
                // This return exits apply itself, so the buildMap result is dropped and neither
                // option is tried.
                return mapOf(
                    "tcpNotsentLowat" to null,
                    "tcpUserTimeoutMs" to null,
                    "tuningError" to (it.message ?: it.javaClass.simpleName),
                )
            }.getOrThrow()
        try {
            put("tcpNotsentLowat", if (notsentLowatBytes > 0) {
                runCatching {
                    Os.setsockoptInt(
                        pfd.fileDescriptor,
                        OsConstants.IPPROTO_TCP, TCP_NOTSENT_LOWAT, notsentLowatBytes,
                    )
                    notsentLowatBytes
                }.getOrNull()
            } else null)
            put("tcpUserTimeoutMs", if (userTimeoutMs > 0) {
                runCatching {
                    Os.setsockoptInt(
                        pfd.fileDescriptor,
                        OsConstants.IPPROTO_TCP, OsConstants.TCP_USER_TIMEOUT, userTimeoutMs,
                    )
                    userTimeoutMs
                }.getOrNull()
            } else null)
        } finally {
            // Closes the ParcelFileDescriptor and ignores any close failure, so the result map is
            // still returned.
            runCatching { pfd.close() }
        }
    }
}
