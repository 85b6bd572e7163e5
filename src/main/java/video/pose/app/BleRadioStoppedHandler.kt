/*
 * Forwards each radio-stopped event from ProductionBleSessionOwner to AppGraph as a plain
 * function-typed callback.
 */
package video.pose.app

import video.pose.app.nearby.ble.ProductionBleSessionOwner

internal class BleRadioStoppedHandler(private val graph: AppGraph) :
    (ProductionBleSessionOwner.RadioStopped) -> Unit {
    override fun invoke(event: ProductionBleSessionOwner.RadioStopped) = graph.bleRadioStopped(event)
}
