/*
 * Wraps AppGraph's bleAdmission lookup as a no-argument function returning a
 * ProductionBleSessionOwner admission.
 */
package video.pose.app

import video.pose.app.nearby.ble.ProductionBleSessionOwner

internal class BleAdmissionProvider(private val graph: AppGraph) :
    () -> ProductionBleSessionOwner.Admission {
    override fun invoke(): ProductionBleSessionOwner.Admission = graph.bleAdmission()
}
