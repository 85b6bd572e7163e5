package video.pose.app.media.originals

import video.pose.app.service.PoseBattery

/**
 * The [TransferConditions] that gate uploads and conversions while the wifi-or-charging switch is
 * on: work runs on external power, or on battery when the on-battery setting allows it and the
 * charge is at least the target percent; a running capture holds everything back. Connectivity is
 * left to the uploader's own network watch.
 */
object TargetPolicy {
    fun conditions(
        battery: PoseBattery.BatteryState,
        targetPercent: Int,
        onBattery: Boolean,
        capturing: Boolean,
    ): TransferConditions = TransferConditions(
        connected = true,
        unmetered = false,
        charging = !capturing && (battery.charging || onBattery && battery.percent >= targetPercent),
    )
}
