/*
 * Closes the stored channel when one exists, otherwise the raw stream, capturing any thrown
 * failure in the Result.
 */
package video.pose.app.nearby.aware

import kotlin.jvm.internal.Ref
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

private suspend fun closeChannelOrStream(
    channel: Ref.ObjectRef<SecureChannel?>,
    stream: ByteStream,
): Result<Unit> = runCatching { channel.element?.close() ?: stream.close() }
