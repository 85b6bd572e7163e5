/*
 * Exposes wrap on the held KeystoreCrypto as a String-to-String function value.
 */
package video.pose.app.pairing

import video.pose.app.data.KeystoreCrypto

internal class ProductionPairingOwnerFromMountWrapRef(private val receiver: KeystoreCrypto) : (String) -> String {
    override operator fun invoke(plain: String): String = receiver.wrap(plain)
}
