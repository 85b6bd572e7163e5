package video.pose.app.pairing

import video.pose.app.data.KeystoreCrypto

/**
 * Forwards to wrap on the keystore given at construction.
 */
internal class ProductionPairingOwnerFromMountWrapRef(private val receiver: KeystoreCrypto) : (String) -> String {
    override operator fun invoke(p1: String): String = receiver.wrap(p1)
}
