/*
 * Function value that calls unwrap on the held KeystoreCrypto and returns its result.
 */
package video.pose.app.pairing

import video.pose.app.data.KeystoreCrypto

internal class ProductionPairingOwnerUnwrapRef(private val receiver: KeystoreCrypto) : (String) -> String {
    override operator fun invoke(wrapped: String): String = receiver.unwrap(wrapped)
}
