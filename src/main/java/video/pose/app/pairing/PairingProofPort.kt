/*
 * Suspending put and delete of a peer's pairing proof; both may throw IOException.
 */
package video.pose.app.pairing

import java.io.IOException

/** Pairing proof wire boundary. */
interface PairingProofPort {
    @Throws(IOException::class) suspend fun put(peer: String, proof: String): Boolean
    @Throws(IOException::class) suspend fun delete(peer: String, proof: String, exchangeId: String)
}
