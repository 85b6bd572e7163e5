package video.pose.app.nearby.rangetest

/**
 * Honest-availability gate: always refuses with [RangeTestGate.UNAVAILABLE], so no
 * measurement starts without an exclusive lease.
 */
object UnavailableRangeTestGate : RangeTestGate {
    /**
     * Never returns Granted, so no caller ever holds a Lease here.
     */
    override suspend fun acquire(): RangeTestGate.Admission =
        RangeTestGate.Admission.Refused(RangeTestGate.UNAVAILABLE)
}
