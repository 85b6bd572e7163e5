/*
 * Accepts a secure channel on an incoming stream, then rechecks the authority captured during key
 * lookup; control-purpose channels get a reserved entry attached. Results return through the Ref
 * holders.
 */
package video.pose.app.nearby.aware

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import video.pose.app.v2link.FrozenBleAuthority
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

internal suspend fun ProductionAwareControlAttachment.acceptControl(
    channel: Ref.ObjectRef<SecureChannel?>,
    stream: ByteStream,
    auth: Ref.ObjectRef<FrozenBleAuthority?>,
    entry: Ref.ObjectRef<ProductionAwareControlAttachment.Entry?>,
    operation: Job,
) {
    channel.element =
            SecureChannel.accept(
                stream, self, { resolveLtk(auth, it) }, 262160, 8192,
            )
    // Each failed check here throws IllegalStateException after the handshake already succeeded.
    val captured = checkNotNull(auth.element)
    check(admitted())
    check(captured.isCurrent(peers, unwrapper))
    check(synchronized(lock) { captured.peerDeviceId to captured.exchangeId !in revoked })
    val secured = checkNotNull(channel.element)
    if (secured.purpose == "control") {
        // Only a peer whose id sorts before self may open control on this side.
        check(captured.peerDeviceId.compareTo(self) < 0) { "Aware dial direction refused" }
        // A null reservation also throws.
        val accepted = checkNotNull(reserve(captured.peerDeviceId))
        entry.element = accepted
        accepted.authority = captured
        accepted.job = operation
        attach(accepted, secured, false)
    }
}
