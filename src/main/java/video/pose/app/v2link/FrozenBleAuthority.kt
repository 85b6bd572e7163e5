/*
 * Snapshots a trusted peer row: capture validates it and unwraps the key once, and isCurrent later
 * re-reads the row, requiring matching identity fields and a byte-equal key.
 */
package video.pose.app.v2link

import java.util.concurrent.CancellationException
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64

/**
 * A peer's BLE authority captured at one point: its identity bindings and
 * LTK. [isCurrent] compares them against the peer's current trusted row.
 */
class FrozenBleAuthority private constructor(
  val peerDeviceId: String,
  val exchangeId: String,
  val publicSpkiBase64: String,
  val platform: String,
  val ownerGeneration: Long,
  private val key: ByteArray,
) {
  /**
   * Hands out a copy so callers can't alter the held key; any other peer id gets null.
   */
  fun ltk(peer: String): ByteArray? =
    key.copyOf().takeIf { peer == peerDeviceId }

  suspend fun isCurrent(dao: TrustedPeerDao, unwrapper: LtkUnwrapper): Boolean {
    val row = dao.transportPeer(peerDeviceId) ?: return false
    if (row.exchangeId != exchangeId || row.peerPublicSpkiBase64 != publicSpkiBase64 ||
      row.peerPlatform != platform
    ) return false
    // Re-validating means a row revoked or corrupted since capture also counts as not current.
    val current = decode(row, unwrapper) ?: return false
    return Crypto.constantTimeEquals(key, current)
  }

  companion object {
    suspend fun capture(
      dao: TrustedPeerDao,
      peer: String,
      generation: Long,
      unwrapper: LtkUnwrapper = KeystoreLtkUnwrapper,
    ): FrozenBleAuthority? {
      val row = dao.transportPeer(peer) ?: return null
      val key = decode(row, unwrapper) ?: return null
      // ownerGeneration comes from the caller and isCurrent never checks it.
      return FrozenBleAuthority(
        row.peerDeviceId, row.exchangeId, row.peerPublicSpkiBase64,
        row.peerPlatform, generation, key,
      )
    }

    /** Validates the row and returns its 32-byte LTK, or null when unusable. */
    private fun decode(row: TrustedPeerRow, unwrapper: LtkUnwrapper): ByteArray? = try {
      require(row.exchangeId.isNotBlank() && row.peerDeviceId.isNotBlank() &&
        row.revokedAt == null)
      require(row.peerPlatform == "android" || row.peerPlatform == "ios")
      // Parsed only to reject a malformed public key; the result is discarded.
      Crypto.decodePublicKey(row.peerPublicSpkiBase64.fromBase64())
      // A key of any length but 32 bytes yields null.
      unwrapper.unwrap(row.ltkWrapped).fromBase64().takeIf { it.size == 32 }
    } catch (cancelled: CancellationException) {
      // Rethrown so cancellation propagates instead of reading as an unusable row.
      throw cancelled
    } catch (_: Exception) {
      null
    }
  }
}
