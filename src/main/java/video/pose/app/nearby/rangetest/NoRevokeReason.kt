package video.pose.app.nearby.rangetest

/** A supplier that always yields null. */
internal object NoRevokeReason : () -> Nothing? {
    /**
     * Always null, standing for no revoke reason; one shared instance serves every caller.
     */
    override fun invoke(): Nothing? = null
}
