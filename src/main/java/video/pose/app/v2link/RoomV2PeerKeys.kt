package video.pose.app.v2link

import java.util.concurrent.CancellationException
import video.pose.app.interval.TrustedPeerDao
import video.pose.core.util.fromBase64
import video.pose.core.v2link.V2LinkReport

/**
 * The pairing side of the trusted-peer Room table, for the v2 RTM resolvers.
 *
 * A peer is paired when it has a transport row. Its LTK is resolved separately by [ltk],
 * which yields null (and reports why) when the stored blob cannot be unwrapped to a
 * full-length key.
 */
class RoomV2PeerKeys(
    private val dao: TrustedPeerDao,
    private val unwrapper: LtkUnwrapper = KeystoreLtkUnwrapper,
    private val report: V2LinkReport = V2LinkReport.NONE,
) : V2PairedPeers {

    /**
     * The unwrapped LTK for a paired peer, or null for an unknown one. A failure to unwrap
     * or a key of the wrong length also yields null and is reported by name.
     */
    suspend fun ltk(peerDeviceId: String): ByteArray? {
        val row = dao.transportPeer(peerDeviceId) ?: return null
        val ltk = try {
            unwrapper.unwrap(row.ltkWrapped).fromBase64()
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the coroutine instead of being reported as an
            // unreadable key.
            throw e
        } catch (e: Exception) {
            report.report(
                "v2-ltk-unreadable",
                mapOf("peer" to peerDeviceId, "error" to (e::class.simpleName ?: "error")),
            )
            return null
        }
        // Decoding can succeed at the wrong size; only exactly 32 bytes are returned.
        if (ltk.size != LTK_BYTES) {
            report.report("v2-ltk-malformed", mapOf("peer" to peerDeviceId))
            return null
        }
        return ltk
    }

    /**
     * False for an unknown peer and for any platform other than exactly "android".
     */
    suspend fun allowsAware(peerDeviceId: String): Boolean =
        dao.transportPeer(peerDeviceId)?.peerPlatform == "android"

    /**
     * Keeps the DAO's order; duplicate device ids collapse to one.
     */
    override suspend fun pairedPeers(): Set<String> =
        dao.transportPeers().mapTo(linkedSetOf()) { it.peerDeviceId }

    override suspend fun isPaired(peerDeviceId: String): Boolean = dao.transportPeer(peerDeviceId) != null

    private companion object {
        const val LTK_BYTES = 32
    }
}
