/*
 * Lets the viewfinder capability for a key be queried by invoking a stored object holding the
 * bindings.
 */
package video.pose.app.ui

import video.pose.app.control.ProductionControlBindings

// Bound reference to ProductionControlBindings.viewfinderCapability.
internal class ViewfinderCapabilityCall(private val bindings: ProductionControlBindings) {
    suspend operator fun invoke(key: String) = bindings.viewfinderCapability(key)
}
