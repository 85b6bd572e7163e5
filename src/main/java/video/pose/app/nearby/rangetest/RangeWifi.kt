package video.pose.app.nearby.rangetest

/**
 * WiFi data-plane constants, split out as pure values so the band logic can be
 * unit-tested off-device.
 */
object RangeWifi {
    /** mDNS service type of the range test. */
    const val SERVICE_TYPE: String = "_poserange._tcp"

    /** Fixed port of the range test listener. */
    const val PORT: Int = 48085

    /** Coarse band from centre frequency. */
    fun bandOf(frequencyMhz: Int): String = when (frequencyMhz) {
        in 2412..2484 -> "2.4 GHz"
        in 4910..5895 -> "5 GHz"
        in 5925..7125 -> "6 GHz"
        else -> "unknown"
    }

}
