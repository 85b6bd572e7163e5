/*
 * Forwards each ProductionBleSessionOwner link event to AppGraph through a plain function-typed
 * callback object.
 */
package video.pose.app

import video.pose.app.nearby.ble.ProductionBleSessionOwner

internal class BleLinkChangedHandler(private val graph: AppGraph) :
    (ProductionBleSessionOwner.LinkEvent) -> Unit {
    override fun invoke(event: ProductionBleSessionOwner.LinkEvent) = graph.bleLinkChanged(event)
}
