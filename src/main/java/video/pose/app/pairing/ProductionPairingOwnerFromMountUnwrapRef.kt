/*
 * Exposes unwrap on the held KeystoreCrypto as a String-to-String function value.
 */
package video.pose.app.pairing

import video.pose.app.data.KeystoreCrypto

internal class ProductionPairingOwnerFromMountUnwrapRef(private val receiver: KeystoreCrypto) : (String) -> String {
    override operator fun invoke(wrapped: String): String = receiver.unwrap(wrapped)
}
