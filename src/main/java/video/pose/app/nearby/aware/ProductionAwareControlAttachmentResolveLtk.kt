/*
 * Supplies the handshake's key lookup; returns null on failed capture, non-android platform,
 * failed admission or a revoked pair.
 */
package video.pose.app.nearby.aware

import kotlin.jvm.internal.Ref
import video.pose.app.v2link.FrozenBleAuthority

internal suspend fun ProductionAwareControlAttachment.resolveLtk(
    auth: Ref.ObjectRef<FrozenBleAuthority?>,
    peer: String,
): ByteArray? {
    // Stored before the checks, so callers see this capture even on rejection.
    auth.element = FrozenBleAuthority.capture(peers, peer, 0L, unwrapper)
    val frozen = auth.element ?: return null
    if (frozen.platform != "android" || !admitted()) return null
    if (synchronized(lock) { peer to frozen.exchangeId in revoked }) return null
    return frozen.ltk(peer)
}
