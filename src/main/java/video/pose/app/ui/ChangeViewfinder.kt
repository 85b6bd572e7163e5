/*
 * Sends a camera-settings payload for a key through the viewfinder binding and turns the exchange
 * result into a change result the remote viewfinder controls can show.
 */
package video.pose.app.ui

import video.pose.app.control.ProductionControlBindings
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.viewfinderFailureText
import video.pose.core.protocol.CameraSettingsPayload
import video.pose.core.v2link.ViewfinderRtmExchange

internal suspend fun changeViewfinder(
    bindings: ProductionControlBindings,
    key: String,
    payload: CameraSettingsPayload,
): RemoteViewfinderControls.ChangeResult {
    val result: ViewfinderRtmExchange.Result = bindings.viewfinder(key, payload)
    val applied = result.applied
    // A non-null applied value always wins; only when it is null is the failure turned into
    // refusal text.
    if (applied != null) return RemoteViewfinderControls.ChangeResult.Applied(applied)
    return RemoteViewfinderControls.ChangeResult.Refused(viewfinderFailureText(result.failure))
}
