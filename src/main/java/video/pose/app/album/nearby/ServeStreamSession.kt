package video.pose.app.album.nearby

import kotlin.jvm.internal.Ref

import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

/** Closes the secure channel if one was opened, otherwise the raw stream. */
internal fun serveStreamSession(
    channel: Ref.ObjectRef<SecureChannel>,
    stream: ByteStream?,
): suspend () -> Unit = {
    val open = channel.element
    if (open != null) open.close() else stream?.close()
}
