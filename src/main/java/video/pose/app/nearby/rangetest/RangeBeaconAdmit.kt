package video.pose.app.nearby.rangetest

/** Forwards a peer's hello to the beacon's admission check. */
internal class RangeBeaconAdmit(private val beacon: RangeBeacon) : (RangeWire.Hello) -> String? {
    /**
     * Returns the beacon's own admit result unchanged, adding no checks here.
     */
    override fun invoke(hello: RangeWire.Hello): String? = beacon.admit(hello)
}
