package video.pose.app.nearby.rangetest

/** The BLE PHY a range run uses, with the carrier label it is logged under. */
enum class RangeBlePhy(val carrier: String) {
    /** The LE 1M PHY. */
    ONE_M("ble_1m"),

    /** The LE Coded PHY. */
    CODED("ble_coded"),
}
