/*
 * Opens a byte stream for an id through whichever Wi-Fi Aware link the shared reference holds at
 * call time.
 */
package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.core.transfer.ByteStream

class CarrierStreamOpener(
    private val linkRef: Ref.ObjectRef<WifiAwareLink>,
) {
    suspend operator fun invoke(id: String): ByteStream = linkRef.element.openStream(id)
}
