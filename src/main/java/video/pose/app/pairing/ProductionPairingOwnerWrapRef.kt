/*
 * Function value that calls wrap on the held KeystoreCrypto and returns its result.
 */
package video.pose.app.pairing

import video.pose.app.data.KeystoreCrypto

internal class ProductionPairingOwnerWrapRef(private val receiver: KeystoreCrypto) : (String) -> String {
    override operator fun invoke(plain: String): String = receiver.wrap(plain)
}
