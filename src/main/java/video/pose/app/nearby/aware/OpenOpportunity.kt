/*
 * Opens a control link to a peer for one entry. It captures the peer authority, opens a byte
 * stream, wraps it in a secure channel keyed by the peer's ltk, and then attaches that channel.
 * The stream and channel go into refs as soon as they exist, so the caller still holds them if a
 * later step throws.
 */
package video.pose.app.nearby.aware

import kotlin.jvm.internal.Ref
import video.pose.app.v2link.FrozenBleAuthority
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel
import video.pose.core.util.Ids

internal suspend fun ProductionAwareControlAttachment.openOpportunity(
    entry: ProductionAwareControlAttachment.Entry,
    peer: String,
    stream: Ref.ObjectRef<ByteStream?>,
    channel: Ref.ObjectRef<SecureChannel?>,
) {
    entry.authority = FrozenBleAuthority.capture(peers, peer, entry.ordinal, unwrapper)
    // Each suspending step is followed by this check, so an entry that is no longer current aborts
    // with IllegalStateException.
    check(current(entry))
    stream.element = open(peer)
    check(current(entry))
    val auth = checkNotNull(entry.authority)
    val byteStream = checkNotNull(stream.element)
    channel.element = SecureChannel.connect(
        byteStream,
        self,
        peer,
        Ids.session(),
        checkNotNull(auth.ltk(peer)),
        8192,
        "control",
    )
    check(current(entry))
    attach(entry, checkNotNull(channel.element), true)
}
