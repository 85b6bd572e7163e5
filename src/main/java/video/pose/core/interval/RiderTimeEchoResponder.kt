/*
 * Answers a paired camera's time probe with a TimeEcho carrying the rider's boot id and elapsed
 * milliseconds from the time source, returning null to ignore the probe.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException
import video.pose.core.crypto.P256KeyPair

class RiderTimeEchoResponder(
  private val riderId: String,
  private val time: RiderTimeSource,
  private val isPairedCamera: suspend (String) -> Boolean,
  private val issuerKey: P256KeyPair,
  private val signLocal: Boolean = false,
) : TimeEchoResponder {
  override suspend fun answer(probe: TimeProbe, route: DeliveryRoute, transportPeer: String): TimeEcho? {
    // Rejects in-process delivery, a probe whose camera differs from the sending peer, and a probe
    // claiming the rider's own id.
    if (route == DeliveryRoute.IN_PROCESS || transportPeer != probe.cameraId || probe.cameraId == riderId) return null
    // A failing pairing lookup counts as unpaired; cancellation still propagates.
    val paired = try {
      isPairedCamera(probe.cameraId)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      false
    }
    if (!paired) return null
    val anchor = time.now()
    val unsigned = TimeEcho(probe.nonce, probe.cameraId, riderId, anchor.bootId, anchor.elapsedMs, null)
    // Local unsigned echoes are allowed here, but RtmV2Wire.encode rejects unsigned echoes.
    return if (route == DeliveryRoute.INTERNET || signLocal) TimeEchoSignature.sign(unsigned, issuerKey) else unsigned
  }
}
